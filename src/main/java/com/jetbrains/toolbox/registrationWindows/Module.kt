/*
 * Registers Windows registration components in Koin, only when running on Windows; elsewhere both
 * modules stay empty. The public module includes the private one, so loading it alone also
 * supplies the extension registrar.
 */
package com.jetbrains.toolbox.registrationWindows

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.tools.provider.LocalToolPathProvider
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

private val registrationWindowsSerializersModule = module {
  if (Os.isWindows()) {
    // A factory builds a new registrar on every lookup, unlike the singletons below.
    factory<ExtensionRegistrar>(named<WindowsRegistrationExtensionRegistrar>()) {
      WindowsRegistrationExtensionRegistrar()
    }
  }
}

val registrationWindowsModule = module {
  includes(registrationWindowsSerializersModule)
  if (Os.isWindows()) {
    single<ToolConfigurator>(named<WindowsRegistrationConfigurator>()) {
      WindowsRegistrationConfigurator(
        get(),
        get(),
        get(),
        get(),
        get(),
      )
    }
    single<ToolUninstallHandler>(named<WindowsRegistrationUninstallHandler>()) {
      WindowsRegistrationUninstallHandler(
        get(),
      )

    }
    single {
      WindowsInstalledAppScannerImpl(
        get(),
      )
    } bind WindowsInstalledAppScanner::class
    // Aliases the scanner singleton, so the path provider and scanner lookups share one instance.
    single<LocalToolPathProvider>(named<WindowsInstalledAppScannerImpl>()) { get<WindowsInstalledAppScannerImpl>() }
  }
}
