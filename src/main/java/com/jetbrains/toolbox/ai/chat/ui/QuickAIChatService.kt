/*
 * Toggles a quick-chat spotlight popup and, once a message is sent from it, swaps the popup for a
 * larger chat dialog placed from the popup's last position. Both public entry points go through
 * showSpotlightPopupImpl, which does nothing unless station mode is on. A second call closes an
 * open popup, and opening the popup closes any open chat dialog, so this service keeps at most one
 * of its two windows open. The popup starts a fresh chat; its message becomes the dialog's first
 * session, and the dialog content adds a button that moves that session to the main window.
 */
package com.jetbrains.toolbox.ai.chat.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition

import com.jetbrains.app.desktop.compose.LocalNativeWindowHeaderBridge
import com.jetbrains.toolbox.ai.chat.entities.ChatCommonStateEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatSessionEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatTransientStateEntity
import com.jetbrains.toolbox.ai.chat.ui.spotlight.AISpotlightView
import com.jetbrains.toolbox.ai.chat.ui.state.withChatKernel
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.rhizome.ui.DatabaseChangeEffect
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.isStationMode
import com.jetbrains.toolbox.theme.chatBackgroundColors
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.DefaultGradientBackgroundEffect
import com.jetbrains.toolbox.ui.components.layout.views.ViewTopSpacer
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.OpenInMainWindowAction
import com.jetbrains.toolbox.ui.window.ComposeWindowManager
import com.jetbrains.toolbox.ui.window.WindowEntity
import com.jetbrains.toolbox.ui.window.WindowGrowPolicy

import fleet.kernel.change

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class QuickAIChatService(
    private val windowManager: ComposeWindowManager,
    private val settingsManager: SettingsManager,
    private val i18n: I18n,
    private val scope: CoroutineScope,
) {
    /**
     * Looked up on each access rather than cached, so it reads null as soon as the window entity
     * is deleted; the toggle below relies on this.
     */
    private val chatDialog get() = WindowEntity.getOrNull(chatDialogId)
    private val quickChatPopup get() = WindowEntity.getOrNull(quickChatPopupId)


    /**
     * Read from the current settings value on every call, so a settings change takes effect on the
     * next toggle.
     */
    fun isQuickChatEnabled() = settingsManager.settings.value.internal.isStationMode

    /**
     * Runs the suspending implementation on the service scope, so callers need not be inside a
     * coroutine.
     */
    fun showSpotlightPopup() {
        scope.launch { showSpotlightPopupImpl() }
    }

    suspend fun showSpotlightPopupImpl() {
        if (!isQuickChatEnabled()) return
        // toggle popup
        if (quickChatPopup != null) change { quickChatPopup?.delete() }
        else {
            if (chatDialog != null) change { chatDialog?.delete() }

            val size = AI_CHAT_SIZES.SPOTLIGHT_SIZE
            // Horizontally centred; a vertical bias of 0.6 on the -1..1 scale puts the window (1 +
            // 0.6) / 2 = 80% of the way down the free space.
            val centeredAtBottom = WindowPosition(BiasAlignment(0f, 0.6f))

            windowManager.showDialog(
                    id = quickChatPopupId,
                    size = size,
                    growPolicy = WindowGrowPolicy.Vertical,
                    anchor = Alignment.BottomCenter,
                    position = centeredAtBottom,
                    title = "Quick Chat",
                    alwaysOnTop = true,
            ) { quickAccessWindow ->
                val statisticsManager = LocalStatisticsManager.current
                val density = LocalDensity.current
                // Quick chat always starts without a current session
                DatabaseChangeEffect(Unit) { ChatCommonStateEntity.setCurrentSession(null) }
                // A new transient chat state for each popup; its llm is the model used when the
                // first session is built.
                val state = ChatTransientStateEntity.newChat()
                withChatKernel {
                    val scope = rememberCoroutineScope()
                    // Wrapped in changeDatabase so the handler body runs as a database change; an
                    // empty message returns before anything is logged or created.
                    AISpotlightView(onMessage = changeDatabase { message: String ->
                        if (message.isEmpty()) return@changeDatabase
                        statisticsManager.logger.log(Fus.Counters.WindowManagement.quickAccessStartChat)
                        // Built before the popup is removed and captured by the dialog content
                        // below, so the dialog opens on this session.
                        val initChatSessionEntity = createNewChatBody(state.llm, message)

                        // This runs on the service's scope, so deleting the popup does not cancel
                        // it.
                        this@QuickAIChatService.scope.launch {
                            // The dialog is placed from the popup's last position, read before the
                            // popup entity is deleted.
                            val windowPosition = calcDialogPosition(quickAccessWindow.state.position)
                            // Deletes the popup through the window it was handed, not through the
                            // quickChatPopup lookup.
                            change { quickAccessWindow.delete() }
                            // The popup is already gone here, so the popup-or-dialog rule still
                            // holds when the dialog opens.
                            windowManager.showDialog(
                                    id = chatDialogId,
                                    size = AI_CHAT_SIZES.DIALOG_SIZE,
                                    minSize = AI_CHAT_SIZES.DIALOG_MIN_SIZE,
                                    position = windowPosition,
                                    title = i18n.tr("Chats"),
                            ) {
                                ChatDialogContent(initChatSessionEntity)
                                // Keyed on Unit, so the shown event is logged once when the dialog
                                // content first enters composition, not on each recomposition.
                                LaunchedEffect(Unit) {
                                    statisticsManager.logger.log(Fus.Counters.WindowManagement.windowShownEvent, chatDialogId.name)
                                }
                            }
                        }
                    })
                }
                // Same once-per-composition logging, for the popup's own window id.
                LaunchedEffect(Unit) {
                    statisticsManager.logger.log(Fus.Counters.WindowManagement.windowShownEvent, quickChatPopupId.name)
                }
            }
        }
    }

    /**
     * Keeps x and moves y by the height difference so both bottom edges line up; e.g. a spotlight
     * at y = 700dp, 100dp tall, with a 600dp dialog gives y = 700 + 100 - 600 = 200dp.
     */
    private fun calcDialogPosition(spotlightPosition: WindowPosition): WindowPosition {
        val spotlightX = spotlightPosition.x
        // Align the dialog's bottom edge with the spotlight's bottom edge
        val spotlightY = spotlightPosition.y + AI_CHAT_SIZES.SPOTLIGHT_SIZE.height - AI_CHAT_SIZES.DIALOG_SIZE.height
        val windowPosition = WindowPosition(
                x = spotlightX,
                y = spotlightY
        )
        return windowPosition
    }

    @Composable
    private fun OpenChatInFullWindow(record: ChatSessionEntity, modifier: Modifier = Modifier) {
        // Sets this session as current before the main-window chat screen is shown, so the main
        // window opens on the same conversation.
        OpenInMainWindowAction(
                beforeScreenShown = changeDatabase({ ChatCommonStateEntity.setCurrentSession(record) }),
                modifier = modifier,
                tooltipText = LocalI18n.current.tr("Open Chats in main window"),
                screen = Screen.RhizomeBacked("ai-chat"),
        )
    }

    @Composable
    private fun ChatDialogContent(chatState: ChatSessionEntity) {
        // Background and Esc handling are set up before the layout and apply to the whole dialog.
        DefaultGradientBackgroundEffect(chatBackgroundColors)
        CloseOnEscAction()

        Column (
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
        ) {
            // When a native header bridge is present, the button sits in the header strip. It is
            // padded by the bridge's insets to stay clear of the native controls, and its height
            // matches the header's.
            val customHeader = LocalNativeWindowHeaderBridge.current
            if (customHeader != null) {
                // TopEnd alignment puts the button at the right end of the header strip, on top of
                // ViewTopSpacer.
                Box(
                        modifier = Modifier.padding(start = customHeader.leftInset.dp, end = customHeader.rightInset.dp),
                        contentAlignment = Alignment.TopEnd
                ) {
                    ViewTopSpacer()
                    OpenChatInFullWindow(chatState, modifier = Modifier.height(customHeader.height.dp))
                }
            } else {
                // Without a native header, a full-width row with a weighted spacer pushes the
                // button to the right edge.
                Row(modifier = Modifier
                        .align(Alignment.End)
                        .fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                ) {
                    Spacer(Modifier.weight(1f))
                    OpenChatInFullWindow(chatState)
                }
            }
            // Below the header, in the column: the window lays its content out in a row, where the
            // full-width header would leave the chat no width.
            Chat()
        }
    }

}
