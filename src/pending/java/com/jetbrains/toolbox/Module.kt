package com.jetbrains.toolbox

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.integration.InstallationTypeTracker
import com.jetbrains.toolbox.integration.InstallationTypeTrackerImpl
import com.jetbrains.toolbox.integration.LocalDesktopManagerImpl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.OSIntegrationManagerImpl
import com.jetbrains.toolbox.integration.OSIntegrationManagerLinux
import com.jetbrains.toolbox.integration.OSIntegrationManagerMac
import com.jetbrains.toolbox.integration.OSIntegrationManagerWindows
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.integration.UrlHandlerImpl
import okio.Path
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.bind
import org.koin.dsl.module

private val offlineModeConfig: StringQualifier = named("offlineModeConfig")

private fun lazyCoreModuleDeclarations(module: Module) {
  with(module) {
    // Registered under the concrete type only, so a lookup by any interface it implements will not
    // find it.
    single<LocalDesktopManagerImpl> { localDesktopManagerDefinition(this, it) }
    single<UrlHandler> { urlHandlerDefinition(this, it) }
    single<ExitTrigger> { exitTriggerDefinition(this, it) }
  }
}

private fun eagerCoreModuleDeclarations(module: Module) {
  with(module) {
  }
}

private fun coreModuleDeclarations(module: Module) {
  with(module) {
  }
}

val osIntegrationManagerModule = module {
  single<InstallationTypeTrackerImpl> {
    InstallationTypeTrackerImpl(get(), get(), get())
  } bind InstallationTypeTracker::class

  // The bind lets lookups by OSIntegrationManager and by OSIntegrationManagerImpl return this same
  // singleton, so LocalDesktopManagerImpl and UrlHandlerImpl share one manager.
  single<OSIntegrationManagerImpl> {
    // Resolved once, before the branch, and passed to every platform constructor; a missing Path
    // named "log" makes the first lookup of this singleton fail.
    val logPath = get<Path>(named("log"))

    // Exactly one platform manager is built per process; on Linux it also needs the definitions
    // named "updateIconCache" and "updateMimeTypesCacheDb".
    when (Os.current) {
      Os.Windows -> {
        OSIntegrationManagerWindows(get(), get(), get(), logPath, get(), get(), get())
      }
      Os.Linux -> {
        OSIntegrationManagerLinux(
          get(),
          get(),
          get(),
          logPath,
          get(),
          get(),
          get(),
          get(named("updateIconCache")),
          get(named("updateMimeTypesCacheDb")),
          get(),
          get()
        )
      }
      Os.Mac -> {
        OSIntegrationManagerMac(get(), get(), get(), logPath, get(), get())
      }
    }
  } bind OSIntegrationManager::class
}

private val lazyCoreModule = module { lazyCoreModuleDeclarations(this) }

private val eagerCoreModule = module { eagerCoreModuleDeclarations(this) }

val coreModule = module { coreModuleDeclarations(this) }

private fun localDesktopManagerDefinition(scope: Scope, parameters: ParametersHolder): LocalDesktopManagerImpl {
  return LocalDesktopManagerImpl(
    scope.get<OSIntegrationManager>(),
    scope.get<UrlHandler>()
  )
}

private fun urlHandlerDefinition(scope: Scope, parameters: ParametersHolder): UrlHandler {
  return UrlHandlerImpl(
    scope.get<OSIntegrationManagerImpl>()
  )
}

private fun exitTriggerDefinition(scope: Scope, parameters: ParametersHolder): ExitTrigger {
  // The second argument matches only the definition qualified "raw", not an unqualified one.
  return ExitTriggerImpl(scope.get(), scope.get(named("raw")))
}
