package com.jetbrains.toolbox.resharper

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.tools.model.ToolPostInstaller
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * ReSharper and the .NET tools, installed into Visual Studio through their own installer
 * (Windows only).
 */
val resharperModule = module {
    if (Os.isWindows()) {
        single<ReSharperInstaller> { ReSharperInstallerImpl(get(), get(), get()) }
        single<ToolPostInstaller>(named<ReSharperToolPostInstaller>()) { ReSharperToolPostInstaller(get()) }
    }
}
