/*
 * Registers MacOSAppRenamer as a singleton ToolRefreshHandler, keyed by its type qualifier, only
 * when the current OS is Mac.
 */
package com.jetbrains.toolbox.macos

import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

val macOSmodule = module {
  if(com.jetbrains.app.os.Os.current == com.jetbrains.app.os.Os.Mac) {
    single<ToolRefreshHandler>(TypeQualifier(MacOSAppRenamer::class)) { MacOSAppRenamer(get(), get()) }
  }
}
