package com.jetbrains.toolbox.interop

import com.jetbrains.app.os.Os
import org.koin.dsl.module

/** Starts and watches processes for everyone that needs a [ProcessRunner]. */
val processRunnerModule = module {
    single<ProcessRunner> { Processes }
}

/** The OS interop services: processes, the Windows registry, macOS bundles. */
val interopModule = module {
    includes(processRunnerModule)
    single<Win32Registry> { Win32RegistryImpl() }
    // Only macOS has application bundles; the launchers take it as optional
    if (Os.isMac) {
        single<PlistResolver> { PlistHelper }
    }
}
