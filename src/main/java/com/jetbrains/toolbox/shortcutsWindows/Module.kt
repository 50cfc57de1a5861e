package com.jetbrains.toolbox.shortcutsWindows

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import org.koin.dsl.binds
import org.koin.dsl.module

val shortcutsWindowsModule = module {
  // Evaluated once when the module is built, so on other systems nothing is registered.
  if (Os.isWindows()) {
    single { Win32Shortcuts() }
    single { WindowsStartMenuShortcuts(get(), get()) } binds arrayOf(ToolRefreshHandler::class, ToolUninstallHandler::class)
  }
}
