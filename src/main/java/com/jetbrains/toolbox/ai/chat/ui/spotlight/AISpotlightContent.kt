/*
 * Renders a compact AI chat entry panel: a message input framed by a diagonal three-color
 * gradient, with a row of controls below it. On the left of that row are attach and model
 * controls, and on the right is a button that opens the "ai-chat" screen in the main window. Each
 * sent message goes unchanged to the caller's onMessage callback, and the view holds no state of
 * its own.
 */
package com.jetbrains.toolbox.ai.chat.ui.spotlight

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.DpOffset
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.ai.chat.ui.CloseOnEscAction
import com.jetbrains.toolbox.ai.chat.ui.components.message.controlPanel.ControlPanelHorizontalGap
import com.jetbrains.toolbox.ai.chat.ui.components.message.input.MessageInput
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.OpenInMainWindowAction
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun AISpotlightView(modifier: Modifier = Modifier, onMessage: (String) -> Unit) {
    CloseOnEscAction()
    // The colors are read here, in composable scope, because the drawWithContent lambda runs
    // during drawing, where composition locals cannot be read; the lambda captures these values
    // instead.
    val start = QuickAccessColors.start.current
    val middle = QuickAccessColors.middle.current
    val end = QuickAccessColors.end.current
    Column(
        // Gradient drawn behind the content; the padding leaves it visible as a frame
        modifier = modifier.drawWithContent {
            // The gradient runs from the top-right corner to the bottom-left, so `start` sits at
            // top-right and `end` at bottom-left; for a 400×120 panel that is Offset(400, 0) to
            // Offset(0, 120). The brush is rebuilt on every draw, so it follows size changes such
            // as the text field's animated growth.
            val colorfulGradient = Brush.linearGradient(
                colors = listOf(start, middle, end),
                start = Offset(size.width, 0f),
                end = Offset(0f, size.height)
            )
            // The rectangle must be painted before drawContent(); swapping the two would cover the
            // input and controls with the gradient.
            drawRect(colorfulGradient)
            drawContent()
        }.padding(3.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The rounded popup background is laid over the gradient, which leaves the gradient
        // showing only in the 3dp outer padding. The input's tooltip opens from its center-start
        // toward the bottom-start, half a unit to the left.
        MessageInput(
            modifier = Modifier.background(
                color = CrystalPalette.General.popupBackground.current,
                shape = RoundedCornerShape(size = getUnit(1))
            ).padding(
                paddingValues = PaddingValues(
                    horizontal = getUnit(1.25),
                    vertical = getUnit(1.75)
                )
            ),
            textFieldModifier = Modifier.animateContentSize(
                animationSpec = fastTween()
            ),
            tooltipPlacement = TooltipPlacement.ComponentRect(
                anchor = Alignment.CenterStart,
                alignment = Alignment.BottomStart,
                offset = DpOffset(getUnit(-0.5), getUnit(0))
            ),
            onSendMessage = { message -> onMessage(message) }
        )
        // SpaceBetween keeps the attach and model controls at the left edge and pushes the
        // open-window button to the right edge.
        androidx.compose.foundation.layout.Row(
            modifier = Modifier.fillMaxWidth().padding(
                start = getUnit(1),
                top = getUnit(1),
                end = getUnit(1),
                bottom = 5.dp
            ),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            HorizontalZebra(ControlPanelHorizontalGap) {
                // The HorizontalZebra scope is passed in as `this`, so the controls it adds are
                // spaced by ControlPanelHorizontalGap.
                AISpotlightControls.attachAndModelControls(this)
            }
            // The tooltip text goes through the current localisation on each composition, with the
            // English phrase as its key.
            val openMaximalWindowTooltip = LocalI18n.current.tr("Open main window")
            // This tooltip uses the same anchor and offset as the input's tooltip but is aligned
            // top-start instead of bottom-start.
            OpenInMainWindowAction(
                tooltipText = openMaximalWindowTooltip,
                tooltipPlacement = TooltipPlacement.ComponentRect(
                    anchor = Alignment.CenterStart,
                    alignment = Alignment.TopStart,
                    offset = DpOffset(getUnit(-0.5), getUnit(0))
                ),
                screen = Screen.RhizomeBacked("ai-chat"),
                icon = GenericImageKeys.wideWindow
            )
        }
    }
}
