package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.notifications.ChannelStateChangedNotifier
import com.jetbrains.toolbox.tools.notifications.UninstallFeedbackNotifier
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import kotlinx.coroutines.CoroutineScope
import org.koin.core.module.Module
import org.koin.dsl.module

private val lazyToolsModule = module {
    lazyToolsModuleConfig()
}

private val eagerToolsModule = module {
    eagerToolsModuleConfig()
}

// Declared after the included modules so they are initialized before being included.
val toolsModule: Module = module {
    toolsModuleConfig()
}

private fun Module.eagerToolsModuleConfig() {
    // createdAtStart makes Koin build this when it starts rather than on first lookup, so it
    // begins observing tool transitions even if nothing ever injects it.
    single(createdAtStart = true) {
        ChannelStateChangedNotifier(
            get<ToolManager>().transitions,
            get<Notifications>(),
            get<I18n>(),
            get<AppRestartInhibitor>(),
            get<CoroutineScope>()
        )
    }

    single(createdAtStart = true) {
        UninstallFeedbackNotifier(
            get<ToolManager>().transitions,
            get<ToolManager>().model,
            get<AvailableToolsFacade>(),
            get<UrlHandler>(),
            get<SnackbarManager>(),
            get<CoroutineScope>()
        )
    }
}

/**
 * Both modules must already be initialized here; a top-level module declared later in this file
 * would still be null when included.
 */
private fun Module.toolsModuleConfig() {
    includes(lazyToolsModule)
    includes(eagerToolsModule)
}
