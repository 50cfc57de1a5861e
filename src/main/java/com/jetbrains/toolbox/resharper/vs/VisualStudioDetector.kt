/*
 * Collects Visual Studio instances by passing a visitor to the native enumeration, which adds each
 * reported instance to a list in the order it is visited.
 */
package com.jetbrains.toolbox.resharper.vs

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.resharper.model.VisualStudioInstance
import okio.Path
import org.tinylog.kotlin.Logger

/** Lists the Visual Studio 2017+ instances installed on this machine; none outside Windows. */
class VisualStudioDetector(private val os: Os) {
    fun detectVisualStudioInstances(): List<VisualStudioInstance> {
        // Checked before any native call, so other systems never reach Win32Integration.
        if (os != Os.Windows) return emptyList()
        val instances = mutableListOf<VisualStudioInstance>()
        val completed = Win32Integration.visitVS17PlusInstances(object : Win32Integration.VisualStudio2017Visitor {
            override fun visit(instanceId: String, displayName: String, version: String, buildNumber: BuildNumber, installPath: Path) {
                instances += VisualStudioInstance(instanceId, displayName, version, buildNumber, installPath)
            }
        })
        // A partial enumeration still returns the instances that were visited; only a warning
        // marks it as incomplete.
        if (!completed) Logger.warn("Visual Studio instances could not be listed completely")
        return instances
    }
}
