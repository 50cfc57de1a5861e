/*
 * Adapts a plain string title to TabSwitchItem by forwarding each constructor value to its
 * interface property.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

data class TabSwitchItemTitleImpl(
    private val title: String,
    override val modifier: Modifier = Modifier,
    override val badge: String? = null,
    override val tooltip: (@Composable () -> Unit)? = null,
    override val scrollable: Boolean = true,
    override val enabled: Boolean = true,
    override val contentPadding: PaddingValues = defaultTabSwitchContentPadding,
    override val content: @Composable () -> Unit
) : TabSwitchItem {
    /**
     * Each read returns a new lambda that draws the private title as Text in whatever TextStyle
     * the caller passes.
     */
    override val tabContent: @Composable ((TextStyle) -> Unit)
        get() = { Text(title, style = it) }
}
