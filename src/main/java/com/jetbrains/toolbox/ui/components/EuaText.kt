package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.SimpleHtmlView

/**
 * The text of the user agreement (HTML, as the program ships it), selectable so that parts of it can be copied.
 */
@Composable
fun EuaText(text: String, modifier: Modifier = Modifier) {
    SelectionContainer(modifier) {
        SimpleHtmlView(text)
    }
}
