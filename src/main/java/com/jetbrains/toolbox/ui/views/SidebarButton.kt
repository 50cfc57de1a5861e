/*
 * Renders a sidebar toggle as an icon button whose icon follows the expanded state, passing
 * modifier, indication and click handler straight through.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.Indication
import androidx.compose.foundation.LocalIndication
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.platform.images.GenericImageKeys

import org.jetbrains.crystal.IconButton

@Composable
fun SidebarButton(
    isSidebarExpanded: Boolean,
    modifier: Modifier = Modifier,
    indication: Indication = LocalIndication.current,
    onClick: () -> Unit,
) {
    // Expanded shows the sidebar icon and collapsed shows its collapsed variant; the caller owns
    // the state and flips it in onClick.
    IconButton(
        icon =
            if (isSidebarExpanded) {
                GenericImageKeys.sidebar
            } else {
                GenericImageKeys.sidebarCollapsed
            },
        modifier = modifier,
        indication = indication,
        onClick = onClick
    )
}
