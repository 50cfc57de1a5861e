/*
 * Renders the chat panel: when the gateway reports an unavailable state with a message, only that
 * notice is drawn; otherwise a header sits above a row holding an optional history sidebar and the
 * current chat pane. Whether the sidebar can be shown depends on the measured width and is written
 * into remembered state, which the header and the layout read on the next recomposition. A
 * SubcomposeLayout measures the sidebar first and, when it is expanded, narrows the chat's
 * constraints by the sidebar width plus a gap before placing both left to right. The chat pane
 * chooses its content from the collected current chat state.
 */
package com.jetbrains.toolbox.ai.chat.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.unit.Constraints
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.ai.chat.entities.ChatCommonStateEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatSessionEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatTransientStateEntity
import com.jetbrains.toolbox.ai.chat.state.AIGatewayVisibleState
import com.jetbrains.toolbox.ai.chat.state.ExistingChatState
import com.jetbrains.toolbox.ai.chat.state.LoadingChatState
import com.jetbrains.toolbox.ai.chat.state.NewChatState
import com.jetbrains.toolbox.ai.chat.ui.components.ChatHeader
import com.jetbrains.toolbox.ai.chat.ui.components.history.ChatHistorySidebar
import com.jetbrains.toolbox.ai.chat.ui.state.withChatKernel
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.components.Loader
import org.jetbrains.crystal.defaultIslandPadding
import org.jetbrains.crystal.decorations.focusClearer
import org.jetbrains.crystal.layout.VerticalZebra
import kotlin.math.max

@Suppress("unused")
object ChatContent {
    /**
     * Entry point that runs the sidebar layout inside withChatKernel.
     */
    internal val chatWithKernel: @Composable () -> Unit = {
        withChatKernel(chatWithHistorySidebar)
    }

    private val chatWithHistorySidebar: @Composable () -> Unit = lambda@{
        val chatTransientState = ChatTransientStateEntity.singleOrNull()
        // Without a transient state entity the gateway counts as Loading, so the regular layout is
        // drawn rather than the unavailable notice.
        val gatewayState = chatTransientState?.gatewayState ?: AIGatewayVisibleState.Loading

        (gatewayState as? AIGatewayVisibleState.Unavailable)?.message?.let {
            // The notice is shown in place of the regular chat layout.
            ChatUnavailable(it)
            return@lambda
        }

        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Starts false, so the first composition disables the sidebar button and keeps the
            // sidebar hidden until the width check below has run.
            var isHistorySidebarAvailable by remember { mutableStateOf(false) }
            // The expanded flag is only looked up when there is room for the sidebar
            val isHistorySidebarExpanded = isHistorySidebarAvailable &&
                ChatCommonStateEntity.singleOrNull()?.historySidebarExpanded == true

            VerticalZebra(
                1.unit,
                Modifier.focusClearer()
                    .padding(defaultIslandPadding),
            ) {
                ChatHeader(
                    sidebarButtonEnabled = isHistorySidebarAvailable,
                    sidebarIsVisible = isHistorySidebarExpanded,
                )

                BoxWithConstraints(Modifier.fillMaxSize()) {
                    val maxHistorySidebarWidth = maxWidth * 0.2f

                    // Writing remembered state here recomposes its readers when the value flips.
                    // For example, at 1000.dp wide the sidebar budget is 200.dp, so the sidebar is
                    // available only if MinHistorySidebarWidth is at most 200.dp.
                    isHistorySidebarAvailable = maxHistorySidebarWidth >= MinHistorySidebarWidth

                    SubcomposeLayout { constraints: Constraints ->
                        val historySidebarSwitchGapPx = HistorySidebarToChatGap.roundToPx()

                        // The sidebar is composed and measured even when collapsed, so its height
                        // still counts toward contentHeight.
                        val subcomposedHistorySidebar = subcompose("history") {
                            ChatHistorySidebar(
                                Modifier.height(maxHeight)
                                    .padding(top = 1.5.unit)
                                    .width(IntrinsicSize.Max),
                                onTitleChange = changeDatabase { entity: ChatSessionEntity, value: String ->
                                    entity.setTitle(value)
                                },
                                onSelectedChange = changeDatabase { entity: ChatSessionEntity ->
                                    ChatCommonStateEntity.setCurrentSession(entity)
                                },
                            )
                        }.map {
                            // Only maxWidth is set, so minWidth is 0 and the height is unbounded,
                            // which caps the sidebar at a fifth of the available width.
                            it.measure(
                                constraints = Constraints(
                                    maxWidth = maxHistorySidebarWidth.roundToPx(),
                                )
                            )
                        }
                        // Falls back to 0 when the subcomposition yields no placeables.
                        val sidebarMaxWidth = subcomposedHistorySidebar.maxOfOrNull { p -> p.width } ?: 0
                        // When expanded, the chat loses the sidebar width plus the gap. For
                        // example, 1000 px available with a 180 px sidebar and an 8 px gap leaves
                        // the chat at most 812 px.
                        val adjustedConstraints = if (isHistorySidebarExpanded) constraints.copy(
                            minWidth = constraints.minWidth,
                            maxWidth = constraints.maxWidth - sidebarMaxWidth - historySidebarSwitchGapPx,
                        ) else constraints

                        val subcomposedChat = subcompose("chat", currentChatPane).map {
                            it.measure(adjustedConstraints)
                        }

                        // The row is as tall as its taller child, including the unplaced sidebar.
                        val contentHeight = max(
                            subcomposedHistorySidebar.maxOfOrNull { it.height } ?: 0,
                            subcomposedChat.maxOfOrNull { it.height } ?: 0,
                        )
                        // The layout always claims the full incoming maxWidth, whether or not the
                        // sidebar is placed.
                        layout(constraints.maxWidth, contentHeight) {
                            var xOffsetPx = 0

                            if (isHistorySidebarExpanded) {
                                subcomposedHistorySidebar.forEach {
                                    it.place(xOffsetPx, 0)

                                    xOffsetPx += it.width
                                    // The gap follows each sidebar placeable, so the chat starts
                                    // exactly where the width deducted from its constraints ends.
                                    xOffsetPx += historySidebarSwitchGapPx
                                }
                            }
                            subcomposedChat.forEach {
                                it.place(xOffsetPx, 0)
                            }
                        }
                    }
                }
            }
        }
    }

    private val currentChatPane: @Composable () -> Unit = {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The pane is picked per state: a new-chat view, a loader while loading, or the
            // existing chat built from that state.
            when (val chatState = collectCurrentChat()) {
                is NewChatState -> NewChat()
                is LoadingChatState -> Loader()
                is ExistingChatState -> ExistingChat(chatState)
            }
        }
    }
}
