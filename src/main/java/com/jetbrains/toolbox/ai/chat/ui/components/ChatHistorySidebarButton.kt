/*
 * Renders the icon button that toggles the chat history sidebar, with a tooltip naming the action
 * a click will take. A click calls toggleHistorySidebar on ChatCommonStateEntity inside a
 * changeDatabase block. When checked, the button gets the indication's background colour in a
 * rounded shape.
 */
package com.jetbrains.toolbox.ai.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.ai.chat.entities.ChatCommonStateEntity
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalI18n

import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.decorations.rememberDefaultIndication

@Composable
fun ChatHistorySidebarButton(
    enabled: Boolean = true,
    checked: Boolean = false,
    modifier: Modifier = Modifier
) {
    val i18n = LocalI18n.current
    val indication = rememberDefaultIndication()
    // When disabled, the tooltip gets null instead of text; when enabled with checked=true it
    // reads "Hide chat history", and otherwise "Show chat history".
    TooltipArea(
        if (enabled) {
            if (checked) i18n.tr("Hide chat history") else i18n.tr("Show chat history")
        } else {
            null
        }
    ) {
        // One indication drives both the press feedback and the checked background, so they share
        // colour and corner radius.
        IconButton(
            GenericImageKeys.panel,
            onClick = changeDatabase { with(ChatCommonStateEntity) { toggleHistorySidebar() } },
            indication = indication,
            enabled = enabled,
            modifier = if (checked) modifier.background(indication.backgroundColor, RoundedCornerShape(indication.cornerRadius)) else modifier
        )
    }
}
