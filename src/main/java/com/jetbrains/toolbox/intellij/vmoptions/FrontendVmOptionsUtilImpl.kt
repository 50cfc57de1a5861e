/*
 * Decorates another VmOptionsUtil, swapping its vmoptions file for one named from
 * "jetbrains_client" in the same directory; a null path passes through as null.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

class FrontendVmOptionsUtilImpl(private val vmOptionsUtil: VmOptionsUtil) : VmOptionsUtil {

    override fun vmoptionsPath(toolInstance: ToolInstance): Path? {
        return vmOptionsUtil.vmoptionsPath(toolInstance)?.parent?.resolve(generateVmOptionsName("jetbrains_client"))
    }
}
