/*
 * Lays out the chat composer as a rounded, padded island no wider than maxWidth, with a message
 * input on top and a row below it holding the attach button and the model selector, separated by
 * fixed gaps. Sending, stopping and attaching go out through the callbacks, and isProcessing
 * reaches only the input. Both controls in the lower row share one tooltip placement.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.message.controlPanel

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset

import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.ai.chat.ui.components.llm.ChatLLMSelector
import com.jetbrains.toolbox.ai.chat.ui.components.message.input.MessageInput
import com.jetbrains.toolbox.ai.chat.ui.maxChatWidth

import com.jetbrains.toolbox.ui.components.gateway.Island
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra

internal val ControlPanelHorizontalGap = getUnit(1.25)
private val ControlPanelVerticalGap = getUnit(2)
private val ControlPanelPadding = PaddingValues(
    start = getUnit(2),
    top = getUnit(1.25),
    end = getUnit(1),
    bottom = getUnit(1.25)
)

private val ControlPanelShape = RoundedCornerShape(getUnit(1))

/**
 * Anchored at the control's top center with TopEnd alignment, the tooltip opens above the control
 * and extends toward the end side from its midpoint. The negative y lifts it half a unit further.
 */
internal val LeftAlignedControlTooltipPlacement = TooltipPlacement.ComponentRect(
    anchor = Alignment.TopCenter,
    alignment = Alignment.TopEnd,
    offset = DpOffset(
        x = getUnit(0),
        y = getUnit(-0.5)
    )
)

@Composable
internal fun ChatInputPanel(
    modifier: Modifier = Modifier,
    inputModifier: Modifier = Modifier,
    isProcessing: Boolean = false,
    sendButtonTooltipPlacement: TooltipPlacement? = com.jetbrains.toolbox.ai.chat.ui.components.message.input.SendButtonTooltipPlacement,
    maxWidth: Dp = maxChatWidth,
    onAttachContent: () -> Unit,
    onSendMessage: (String) -> Unit,
    onStopGeneration: (() -> Unit)? = null
) {
    Island(
        modifier = Modifier.widthIn(max = maxWidth).then(modifier),
        paddingValues = ControlPanelPadding,
        shape = ControlPanelShape
    ) {
        VerticalZebra(ControlPanelVerticalGap) {
            MessageInput(
                isProcessing = isProcessing,
                onSendMessage = onSendMessage,
                onStopGeneration = onStopGeneration,
                modifier = inputModifier,
                tooltipPlacement = sendButtonTooltipPlacement ?: com.jetbrains.toolbox.ai.chat.ui.components.message.input.SendButtonTooltipPlacement
            )

            HorizontalZebra(
                ControlPanelHorizontalGap,
                verticalAlignment = Alignment.CenterVertically
            ) {
                AttachContentButton(
                    onClick = onAttachContent,
                    enabled = false,
                    tooltipPlacement = LeftAlignedControlTooltipPlacement
                )

                ChatLLMSelector(tooltipPlacement = LeftAlignedControlTooltipPlacement)
            }
        }
    }
}
