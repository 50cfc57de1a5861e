package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.platform.actions.ActionId
import com.jetbrains.toolbox.platform.actions.ActionPerform
import com.jetbrains.toolbox.platform.actions.buildAction
import com.jetbrains.toolbox.ui.LocalActionContext
import com.jetbrains.toolbox.ui.actions.UIDataKeys
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
private fun Component(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    Row(
        modifier = modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        content()
    }
}

@Composable
private fun ActionContextDemo() {
    val demoAction = buildAction(
        actionId = ActionId("kitchen-sink.context.demo"),
        text = notr("Context demo action"),
    ) {
        // The def block runs only when the context holds a WindowId, so enabled is set only inside
        // a window; elsewhere the action keeps whatever state buildAction gives by default.
        if (WindowId in context) {
            def {
                enabled = true
            }
        }
    }

    val context = LocalActionContext.current
    // The action is presented against the same context that is displayed below, so the window id
    // shown and the enabled message come from one context.
    val actionPerform = demoAction.present(context)

    Column(
        modifier = Modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(getUnit(1)),
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            modifier = Modifier
                .border(
                    width = 1.dp,
                    color = CrystalPalette.General.primaryText.current,
                    shape = RectangleShape,
                )
                .padding(getUnit(1))
                .heightIn(min = getUnit(6)),
            verticalArrangement = Arrangement.spacedBy(getUnit(0.5)),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Current context",
                style = MaterialTheme.typography.subtitle2,
            )
            // The cast yields null when the key is absent, and the text then reads
            // "windowId=null".
            val windowId = context[UIDataKeys.windowId] as WindowId?
            Text(
                text = "windowId=${windowId}",
            )
        }
        // Any state other than Enabled shows no message at all.
        if (actionPerform is ActionPerform.Enabled) {
            Text(
                text = "Wide window action is enabled"
            )
        }
    }
}
