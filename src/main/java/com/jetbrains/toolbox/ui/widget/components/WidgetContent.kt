/*
 * Renders the widget body inside an action context that sets navigationAllowed to true, and
 * defines the padding for widget content.
 */
package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.ui.actions.UIDataKeys
import com.jetbrains.toolbox.ui.actions.WithActionContext

@Composable
fun WidgetContent() {
  WithActionContext({ with(UIDataKeys.navigationAllowed, true) }) {
    Box {
      WidgetContentLambdas.widgetBody()
    }
  }

}


/**
 * Padding is 0.75 of the desktop unit on all four sides, not a fixed dp value.
 */
internal val WidgetContentPadding = PaddingValues(0.75.unit)
