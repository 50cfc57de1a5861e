/*
 * Builds a showcase screen and a demo of context-driven actions. KitchenSinkView fills the window
 * with a column holding a drag area, a themes box and a row of three weighted panels, and each
 * panel stacks example composables in a fixed order. ActionContextDemo builds an action whose
 * presentation depends on the component width found in the action context. It presents that action
 * against the ambient LocalActionContext and shows the context's window id. A label appears only
 * when the presentation comes back Enabled, so what the panel shows follows the same width rule as
 * the action.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ex.compose.getUnit
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.platform.actions.ActionId
import com.jetbrains.toolbox.platform.actions.ActionPerform
import com.jetbrains.toolbox.platform.actions.buildAction
import com.jetbrains.toolbox.ui.LocalActionContext
import com.jetbrains.toolbox.ui.actions.UIDataKeys
import org.jetbrains.crystal.theme.CrystalPalette

@OptIn(ExperimentalUnsignedTypes::class)
@Composable
fun KitchenSinkView() {
    ProvideScrollbarStyle()
    ProvideToolTipStyle()
    // Children are stacked in this order with getUnit(1) between them: drag area, themes box, then
    // the panel row, which takes the rest of the height.
    Column(
        modifier = Modifier.fillMaxSize().background(CrystalPalette.Window.background.current),
        verticalArrangement = Arrangement.spacedBy(getUnit(1)),
    ) {
        // Area used to drag the window; padded so it has some height beyond the text.
        WindowDragArea(modifier = Modifier.fillMaxWidth().padding(getUnit(1))) {
            Text("The description")
        }
        ThemesBox(modifier = Modifier.fillMaxWidth())
        // The yellow outline marks the bounds of the panel row.
        Row(
            modifier = Modifier.fillMaxSize().border(1.dp, Color.Yellow, RectangleShape),
            horizontalArrangement = Arrangement.spacedBy(getUnit(1)),
        ) {
            // Left panel (35%)
            Column(
                modifier = Modifier.weight(0.35f).fillMaxHeight()
                    .background(CrystalPalette.General.primaryText100.current)
                    .padding(getUnit(4))
            ) {
                // The left panel stacks input, single-select and multi-select examples from top to
                // bottom.
                InputsExample()
                SelectExamples()
                MultiSelectExamples()
            }
            // Middle panel takes 30% so the three weights sum to 1.0 (0.35 + 0.30 + 0.35) and the
            // panels share the full row width.
            Column(
                modifier = Modifier.weight(0.30f).fillMaxHeight()
                    .background(CrystalPalette.General.primaryText100.current)
                    .padding(getUnit(4))
            ) {
                BadgesExamples()
                FormatExample()
                TextLinkExamples()
                TextFieldExamples()
                ActionContextDemo()
            }

            // Right panel (35%)
            Column(
                modifier = Modifier.weight(0.35f)
                    .fillMaxHeight()
                    .background(CrystalPalette.General.primaryText100.current)
                    .padding(getUnit(4))
            ) {
                ButtonsExamples()
                ShadowsExamples()
            }
        }
    }
}

// ---------- ACTION CONTEXT DEMO ----------

@Composable
fun ActionContextDemo() {
    // buildAction is called directly in the composable body rather than inside remember, so each
    // composition of ActionContextDemo builds a new action object.
    val demoAction = buildAction(
        id = ActionId("kitchen-sink.context.demo"),
        text = notr("Context demo action"),
    ) {
        onPresent { ctx ->
            if (ctx.optional(UIDataKeys.componentWidth)?.let { it >= KitchenSinkConstants.WIDE_WINDOW_WIDTH } == true)
                ActionPerform.Enabled
            else
                ActionPerform.Hidden
        }
        // On click, a status message is shown with a fixed title and body.
        onPerform {
            // Message stays on screen for MESSAGE_VISIBILITY_MILLIS milliseconds.
            RemDevDialogsHolder.statusMessage.show(
                "Action Context Demo",
                "Action was clicked",
                KitchenSinkConstants.MESSAGE_VISIBILITY_MILLIS
            )
        }
    }

    // The same context object feeds both present and the windowId lookup below, so both reflect
    // one snapshot of the composition local.
    val ctx = LocalActionContext.current
    // Presented against the ambient action context on every composition, so the result follows the
    // current window's width.
    val state = demoAction.present(ctx)

    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(getUnit(1)),
        modifier = Modifier.fillMaxWidth()
    ) {
        // heightIn(min = getUnit(6)) keeps the bordered box at least that tall, even though it
        // holds only two short text lines.
        Column(
            verticalArrangement = Arrangement.spacedBy(getUnit(0.5)),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .border(1.dp, CrystalPalette.General.primaryText.current, RectangleShape)
                .padding(getUnit(1))
                .heightIn(min = getUnit(6))
        ) {
            Text(text = "Current context", style = MaterialTheme.typography.subtitle2)
            // Read with get rather than optional, unlike componentWidth in onPresent.
            val windowId = ctx.get(UIDataKeys.windowId)
            // windowId is rendered through a string template, so the text is whatever toString of
            // that value returns.
            Text("windowId=$windowId")
        }

        // Shown only in the Enabled case, so the label tracks the onPresent rule above.
        if (state is ActionPerform.Enabled) {
            Text("Wide window action is enabled")
        }
    }
}
