package com.jetbrains.toolbox.intellij

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.platform.paths.ExpandablePath
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.tools.model.IntelliJProductInfo
import okio.Path

/**
 * The directories an IDE uses when its VM options name none.
 */
interface IntelliJDefaultDirectoryProvider {
    fun directories(productInfo: IntelliJProductInfo): IDEDirectories
}

/**
 * Per user and per IDE data directory name: config, caches (system), plugins and logs in the
 * places each OS keeps them.
 */
class IntelliJDefaultDirectoryProviderImpl(
    private val wellKnownPaths: WellKnownPaths,
    private val os: Os,
) : IntelliJDefaultDirectoryProvider {
    override fun directories(productInfo: IntelliJProductInfo): IDEDirectories {
        val dataDirectoryName = productInfo.dataDirectoryName ?: return IDEDirectories()
        val vendor = productInfo.productVendor ?: "JetBrains"
        fun Path.ide(): Path = resolve(vendor).resolve(dataDirectoryName)
        val config = wellKnownPaths.configHome.ide()
        val system = wellKnownPaths.cacheHome.ide()
        val plugins = if (os == Os.Linux) wellKnownPaths.dataHome.ide() else config.resolve("plugins")
        val logs = if (os == Os.Mac) wellKnownPaths.logsHome.ide() else system.resolve("log")
        return IDEDirectories(
            system = ExpandablePath(system.toString()),
            config = ExpandablePath(config.toString()),
            logs = ExpandablePath(logs.toString()),
            plugins = ExpandablePath(plugins.toString()),
        )
    }
}
