package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Text of the main menu's account item: the account's name (and the lines that stand in for it) in the primary text
 * colour, and its status under it, smaller, in the secondary colour.
 */
object AccountMenu {
    object Item {
        object Account {
            object AccountName {
                val color: Color @Composable get() = CrystalPalette.General.primaryText.current
                val textSize: TextUnit = 13.sp
                val style: TextStyle @Composable get() = LocalTextStyle.current
            }

            object Status {
                val color: Color @Composable get() = CrystalPalette.General.secondaryText.current
                val textSize: TextUnit = 12.sp
            }
        }
    }
}
