/*
 * Defines the widget's root body as a reusable composable lambda. It draws the gradient background
 * and the shortcut bridge, then shows the sections pane if widget state exists.
 */
package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.actions.DirectActionShortcutBridge
import com.jetbrains.toolbox.ui.widget.state.WidgetStateEntity

@Suppress("ObjectPropertyName")
object WidgetContentLambdas {
    internal val widgetBody: @Composable () -> Unit =
        {
            WidgetGradientBackgroundEffect()
            DirectActionShortcutBridge()

            val widgetState = WidgetStateEntity.find()
            if (widgetState == null) {
                // Shown instead of the pane when find returns null.
                Text("Widget state is not initialized")
            } else {
                // The pane fills all available space, with WidgetContentPadding applied inside
                // that size.
                WidgetSectionsPane(widgetState, Modifier.fillMaxSize().padding(WidgetContentPadding))
            }
        }
}
