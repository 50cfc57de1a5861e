/*
 * Renders a model picker for the current chat. The stateful overload reads the current chat and
 * the gateway state from the transient entity, then works out the list of models and whether the
 * picker is enabled. It passes these to the stateless overload, which builds a popup list sorted
 * by provider name and grouped by provider. A selection is written back inside changeDatabase: an
 * existing chat's session changes its model, while a new chat gets a fresh NewChatState. Section
 * headers and model rows share the spacing and icon-size values declared at the end.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.llm

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.ai.chat.entities.ChatTransientStateEntity
import com.jetbrains.toolbox.ai.chat.llm.LLMPointer
import com.jetbrains.toolbox.ai.chat.llm.LLMProvider
import com.jetbrains.toolbox.ai.chat.state.AIGatewayVisibleState
import com.jetbrains.toolbox.ai.chat.state.ExistingChatState
import com.jetbrains.toolbox.ai.chat.state.NewChatState
import com.jetbrains.toolbox.ai.chat.ui.collectCurrentChat
import com.jetbrains.toolbox.ai.chat.ui.components.layout.DefaultClickablePadding
import com.jetbrains.toolbox.ai.chat.ui.icon
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.SelectorWithPopup
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.SelectAnchor
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.SelectSectionTitle
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.selectItems
import org.jetbrains.crystal.theme.LocalTooltipStyle
import java.util.Comparator

@Composable
fun ChatLLMSelector(
    modifier: Modifier = Modifier,
    tooltipPlacement: TooltipPlacement = LocalTooltipStyle.current.placement,
) {
    val chat = collectCurrentChat()
    val transientState = with(ChatTransientStateEntity) { singleOrNull() }
    // When no transient entity exists, the state falls back to Loading, which leaves the selector
    // disabled.
    val state = transientState?.gatewayState ?: AIGatewayVisibleState.Loading

    // Outside the Available state, the list holds only the chat's current model, so the anchor
    // still has something to show.
    val availableProfiles = (state as? AIGatewayVisibleState.Available)?.profiles ?: listOf(chat.llm)
    val isEnabled = state is AIGatewayVisibleState.Available

    // The warning text is kept only for an enabled existing chat; in every other case takeIf
    // yields null.
    val tooltipText = LocalI18n.current.tr("Changing models for existing chats can lead to worse experience")
        .takeIf {
            isEnabled && chat is ExistingChatState
        }

    TooltipArea(tooltipText, tooltipPlacement = tooltipPlacement) {
        // For an existing chat only its session's model changes, while a new chat has its whole
        // NewChatState replaced by one built from the chosen model.
        val onSelectedChange = changeDatabase { selected: LLMPointer ->
            if (chat is ExistingChatState) {
                chat.session.changeLlm(selected)
            } else {
                ChatTransientStateEntity.setNewChatState(NewChatState(selected))
            }
        }
        ChatLLMSelector(isEnabled, availableProfiles, chat.llm, modifier, onSelectedChange = onSelectedChange)
    }
}

@Composable
fun ChatLLMSelector(
    enabled: Boolean,
    pointers: List<LLMPointer>,
    selected: LLMPointer,
    modifier: Modifier = Modifier,
    maxHeight: Dp = 360.dp,
    onSelectedChange: (LLMPointer) -> Unit
) {
    // This flag is shared between the popup and the anchor, so the anchor can reflect whether the
    // list is open.
    val expanded = remember { mutableStateOf(false) }
    // The list is keyed on pointers only; a change to the selected model alone does not rebuild
    // it.
    val items = remember(pointers) {
        selectItems {
            // Models are sorted by provider name and then by model name, and groupBy keeps
            // first-seen order. For example, providers "B" and "A" put the "A" section first, and
            // each section's models stay sorted by name.
            pointers.sortedWith(Comparator.comparing<LLMPointer, String> { it.provider.display }.thenBy { it.display })
                .groupBy { it.provider }
                .forEach { (provider, models) ->
                    section(null) {
                        item(SelectSectionTitle(accessibleContent = provider.display) {
                            LLMProviderSection(provider, Modifier.fillMaxWidth())
                        })
                        items(models.map { pointer -> SelectItem(pointer) { LLMItemContent(pointer, Modifier.fillMaxWidth()) } })
                    }
                }
        }
    }
    SelectorWithPopup(
        items,
        modifier.then(Modifier.padding(DefaultClickablePadding)),
        enabled,
        expanded,
        anchorIndication = rememberDefaultIndication(),
        maxHeight = maxHeight,
        onSelectedChange = onSelectedChange
    ) {
        // The anchor shows the selected pointer directly, so it renders even if that pointer is
        // absent from the list.
        SelectAnchor(expanded.value, padding = DefaultClickablePadding) {
            LLMItemContent(selected)
        }
    }
}

@Composable
private fun LLMProviderSection(provider: LLMProvider, modifier: Modifier = Modifier) {
    HorizontalZebra(LLMItemContentInterval, modifier) {
        Text(
            provider.display,
            modifier = Modifier.alignByBaseline()
        )
    }
}

@Composable
private fun LLMItemContent(llmPointer: LLMPointer, modifier: Modifier = Modifier) {
    HorizontalZebra(LLMItemContentInterval, modifier) {
        // A provider without an icon shows only the model name; the row is still rendered.
        llmPointer.provider.icon?.let { iconKey ->
            alignedByBaseline {
                Icon(iconKey, null, LLMItemContentIconSize)
            }
        }
        Text(
            llmPointer.display,
            modifier = Modifier.alignByBaseline()
        )
    }
}

/**
 * These values are shared by headers and rows, so both use the same spacing.
 */
private val LLMItemContentInterval = getUnit(1)
private val LLMItemContentIconSize = getUnit(2)
