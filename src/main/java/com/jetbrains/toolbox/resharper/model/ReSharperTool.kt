package com.jetbrains.toolbox.resharper.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.modules.PolymorphicModuleBuilder
import okio.Path

/**
 * What the program keeps for an installed ReSharper pack: the Visual Studio hive it was installed
 * into, the build now registered in Visual Studio, and the installer's arguments from the feed.
 */
@Serializable
@SerialName("resharper")
data class ReSharperToolExtension(
    val hive: String? = null,
    @Serializable(BuildNumberSerializer::class)
    val activeBuild: BuildNumber? = null,
    val firstInstallArguments: List<String> = emptyList(),
    val repeatInstallArguments: List<String> = emptyList(),
    val uninstallArguments: List<String> = emptyList(),
    val wizardArguments: List<String> = emptyList(),
) : ToolExtension

class ReSharperExtensionRegistrar : ExtensionRegistrar {
    override fun registerToolSerializer(builder: PolymorphicModuleBuilder<in ToolExtension>) {
        builder.subclass(ReSharperToolExtension::class, ReSharperToolExtension.serializer())
    }
}

/** The installer's arguments for a first install, a later one, an uninstall and the wizard. */
data class ReSharperInstallerArgs(
    val firstInstallArgs: List<String>,
    val subsequentInstallArgs: List<String>,
    val uninstallArgs: List<String>,
    val wizardArgs: List<String>,
)

/**
 * One build of the ReSharper pack, ready for its installer in [installerDirectory].
 */
data class ReSharperTool(
    val extension: ReSharperToolExtension,
    val build: BuildNumber,
    val installerDirectory: Path,
) {
    val installerArgs: ReSharperInstallerArgs
        get() = ReSharperInstallerArgs(
            extension.firstInstallArguments,
            extension.repeatInstallArguments,
            extension.uninstallArguments,
            extension.wizardArguments,
        )
}

fun getReSharperExtension(tool: EphemeralTool): ReSharperToolExtension? =
    tool.extensions.firstNotNullOfOrNull { it as? ReSharperToolExtension }

fun createReSharperTool(extension: ReSharperToolExtension, tool: EphemeralTool, installationDirectory: Path): ReSharperTool =
    ReSharperTool(extension, tool.buildNumber, installationDirectory)

@get:JvmName("reSharperExtensionOf")
val EphemeralTool.reSharperExtension: ReSharperToolExtension?
    get() = getReSharperExtension(this)
