/*
 * Defines nothing outside Windows. On Windows, one properties file serves both hive storage and
 * active-build storage, next to the extension registrar, the installer and a named post-installer.
 */
package com.jetbrains.toolbox.resharper

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.resharper.hive.HiveManager
import com.jetbrains.toolbox.resharper.model.ReSharperExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolPostInstaller
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * ReSharper and the .NET tools, installed into Visual Studio through their own installer
 * (Windows only).
 */
val resharperModule = module {
    if (Os.isWindows()) {
        single { PropertiesFileStorage(get(), get<WellKnownPaths>().toolboxDataLocation.resolve("resharper.properties")) }
        single { HiveManager(get<PropertiesFileStorage>()) }
        // Returns the same PropertiesFileStorage instance, so builds and hives share one object
        // and one file.
        single<ActiveBuildStorage> { get<PropertiesFileStorage>() }
        // A factory, so each lookup gets a new registrar.
        factory<ExtensionRegistrar>(named<ReSharperExtensionRegistrar>()) { ReSharperExtensionRegistrar() }
        single<ReSharperInstaller> { ReSharperInstallerImpl(get(), get(), get()) }
        single<ToolPostInstaller>(named<ReSharperToolPostInstaller>()) { ReSharperToolPostInstaller(get()) }
    }
}
