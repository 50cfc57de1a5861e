/*
 * Registers the AI chat UI in Koin: it includes the common chat module, maps the "ai-chat"
 * renderer and binds the quick chat service, its tray menu item, an initializer and a statistics
 * sender as singletons. The tray item and the initializer share one QuickAIChatService instance.
 */
package com.jetbrains.toolbox.ai.chat.ui

import com.jetbrains.toolbox.ai.chat.common.aiChatCommonModule
import com.jetbrains.toolbox.ai.chat.telemetry.ChatWindowStatisticsSender
import com.jetbrains.toolbox.desktop.tray.TrayMenuExtraItem
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.frontend.UiRenderModule
import com.jetbrains.toolbox.ui.koin.renderer
import com.jetbrains.toolbox.ui.window.ComposeWindowManager
import kotlinx.coroutines.CoroutineScope
import org.koin.core.module.Module
import org.koin.dsl.module

public val chatUiModule: Module = module {
    includes(aiChatCommonModule)

    renderer("ai-chat") {
        ChatScreenRenderer as UiRenderModule
    }

    single<TrayMenuExtraItem> {
        AiChatTrayMenuItem(
            get<QuickAIChatService>(),
            get<StatisticsManager>()
        )
    }

    single<QuickAIChatService> {
        QuickAIChatService(
            get<ComposeWindowManager>(),
            get<SettingsManager>(),
            get<I18n>(),
            get<CoroutineScope>()
        )
    }

    // createdAtStart makes Koin build this when the module loads, but inject hands over a lazy
    // reference, so the service is resolved only on first use.
    single<AiChatUiInitializer>(createdAtStart = true) {
        val manager = get<SettingsManager>()
        AiChatUiInitializer(
            manager ,
            inject<QuickAIChatService>(),
            get<CoroutineScope>(),
        )
    }

    // Built eagerly as well, since nothing else requests this sender.
    single<ChatWindowStatisticsSender>(createdAtStart = true) {
        ChatWindowStatisticsSender(
            get<CoroutineScope>(),
            get<StatisticsManager>()
        )
    }
}
