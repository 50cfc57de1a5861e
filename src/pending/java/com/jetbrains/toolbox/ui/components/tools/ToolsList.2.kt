package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.components.NoContent
import com.jetbrains.toolbox.ui.components.layout.defaultItemContentPadding
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.components.Loader
import org.jetbrains.crystal.SecondaryText

@Composable
internal fun ToolsLoadingMessage() {
    val i18n = localI18n.current
    Box(modifier = Modifier.padding(defaultItemContentPadding), contentAlignment = Alignment.TopStart) {
        Loader {
            // The count is fixed at 1, so the chosen wording never depends on how many tools are
            // loading.
            SecondaryText(i18n.pluralize("Getting the tool from the cloud", "Getting your tools from the cloud", 1))
        }
    }
}

@Composable
private fun NoAvailableToolsWarning(connectedToTbe: Boolean) {
    val i18n = localI18n.current
    // Only the wording changes: when connectedToTbe is true, the message mentions the
    // organization.
    val warningText = when {
        connectedToTbe -> i18n.tr("No other tools are currently available for your organization")
        else -> i18n.tr("No other tools are currently available")
    }

    // Same padding and alignment as the loading message, so both line up with list items.
    Box(modifier = Modifier.padding(defaultItemContentPadding), contentAlignment = Alignment.TopStart) {
        SecondaryText(text = warningText)
    }
}

@Composable
private fun NoToolsMessage() {
    val i18n = localI18n.current
    NoContent(text = i18n.tr("No tools found"))
}
