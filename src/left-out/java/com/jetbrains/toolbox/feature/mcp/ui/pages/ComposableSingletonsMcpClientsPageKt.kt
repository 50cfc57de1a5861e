/*
 * Stores two composable lambdas once: a row showing the JetBrains icon beside a column of a bold
 * title and secondary text.
 */
package com.jetbrains.toolbox.feature.mcp.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.platform.images.internal.JetBrainsImageKeys

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.layout.SpacedColumn

object `ComposableSingletons$McpClientsPageKt` {
    /**
     * Private; used only as the SpacedColumn content of the row lambda below.
     */
    private val `lambda$1024413470`: @Composable ColumnScope.() -> Unit = {
        Text("JetBrains IDEs", fontWeight = FontWeight.SemiBold)
        SecondaryText("Works for all JetBrains tools with the AI Assistant turned on")
    }

    /**
     * The icon comes first, so in the caller's row it sits to the left of the 0.7-unit-spaced text
     * column.
     */
    internal val `lambda$668209938`: @Composable RowScope.() -> Unit = {
        Icon(JetBrainsImageKeys.JetBrains, size = 4.unit)
        SpacedColumn(0.7.unit, content = `lambda$1024413470`)
    }
}
