package com.jetbrains.toolbox.fileAssociationsWindows

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.applicationHandler.ApplicationHandler
import kotlinx.coroutines.CoroutineScope
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Keeps the Windows file associations of installed tools up to date (Windows only).
 */
val fileAssociationsWindowsModule = module {
    if (Os.isWindows()) {
        single { WindowsAssociations(get()) }
        single { InstalledToolItems(get()) }
        // Created at start: its passes run from its own collectors, which nothing else starts.
        single<ApplicationHandler>(named<WindowsFileAssociationsUpdater>(), createdAtStart = true) {
            val items = get<InstalledToolItems>()
            WindowsFileAssociationsUpdater(items, items, get(), items, get(), get(), get<CoroutineScope>().coroutineContext)
        }
    }
}
