package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.app.desktop.compose.getUnit

import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.alignedByBaseline

@Composable
internal fun ListItem(content: @Composable () -> Unit) {
    // Bullet and content align by baseline, so the dot sits on the content's first text line.
    SpacedRow(
        spacing = getUnit(0.75),
        modifier = Modifier.padding(start = getUnit(0.75)),
    ) {
        Text("\u2022", modifier = Modifier.alignByBaseline())
        alignedByBaseline { content() }
    }
}
