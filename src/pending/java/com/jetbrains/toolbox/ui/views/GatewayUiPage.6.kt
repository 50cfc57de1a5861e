package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.api.ui.components.LabelField
import com.jetbrains.toolbox.api.ui.components.LabelStyleType
import com.jetbrains.toolbox.api.ui.components.LinkField
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.layout.HSpacer

// Lays out the field's text, in the style the field asks for, beside the field's content in a row.
@Composable
private fun GwLabel(field: LabelField, content: @Composable RowScope.() -> Unit) {
    // Collecting both flows as Compose state makes the row recompose whenever the field's text or
    // style changes.
    val label by field.textState.collectAsState()
    val style by field.labelStyleState.collectAsState()
    Row(verticalAlignment = Alignment.CenterVertically) {
        when (style) {
            // Baseline alignment lines the label's text up with any content that also calls
            // alignByBaseline in this RowScope; other children stay vertically centred.
            LabelStyleType.Normal -> Label(label.localize(LocalI18n.current), Modifier.alignByBaseline())
            LabelStyleType.Secondary -> SecondaryText(label.localize(LocalI18n.current), Modifier.alignByBaseline())
        }
        HSpacer(0.5.unit)
        content()
    }
}

// Lays out the field's link beside the field's content in a full-width row.
@Composable
private fun GwLink(field: LinkField, content: @Composable RowScope.() -> Unit) {
    // Text and url are collected separately, so a change to either one alone recomposes the link.
    val label by field.textState.collectAsState()
    val url by field.urlState.collectAsState()
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 1.unit),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Link(label.localize(LocalI18n.current), url = url, showExternalIcon = true)
        HSpacer(0.5.unit)
        content()
    }
}
