package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.ui.actions.UIDataKeys
import com.jetbrains.toolbox.ui.actions.WithActionContext

@Composable
fun WidgetContent() {
  // Everything in this block runs with navigationAllowed set to true in its action context.
  WithActionContext({ with(UIDataKeys.navigationAllowed, true) }) {
    Box {
      Column {
        // weight(1f) gives the grid all height the Column has left.
        Box(Modifier.weight(1f)) {
          VirtualDataGridOverParent(FILTER_BAR_TAG, listOf(CUSTOM_COLUMN_TYPE, NAME_COLUMN_TYPE)).Render()
        }
      }
    }
  }

}


private val WidgetContentPadding = PaddingValues(0.75.unit)
