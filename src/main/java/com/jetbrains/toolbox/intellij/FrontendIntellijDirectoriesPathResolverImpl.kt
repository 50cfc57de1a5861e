package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.intellij.vmoptions.FrontendVmOptionsUtilImpl
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsUtilImpl

/**
 * Resolves the directories of an IDE's split-mode frontend from the frontend's own VM options file.
 */
class FrontendIntellijDirectoriesPathResolverImpl(vmOptionsManager: VmOptionsManager) :
    IntellijDirectoriesPathResolver by IntellijDirectoriesPathResolverImpl(vmOptionsManager, FrontendVmOptionsUtilImpl(VmOptionsUtilImpl()))
