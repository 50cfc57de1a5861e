/*
 * Fixed sizes and text styles shared by tool-card composables: a 64 dp height, padding with a
 * wider start, icon size, spacing and corner radius.
 */
package com.jetbrains.toolbox.platform.tools.ui.widget

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ToolCardDefaults {
    val Height = 64.dp
    val ContentPadding = PaddingValues(start = 12.dp, end = 4.dp, top = 4.dp, bottom = 4.dp)
    val iconSize = 32.dp
    val Spacing = 12.dp
    val CornerRadius = 12.dp

    /**
     * Title, subtitle and caption step down in size and weight, and each line height is 2 sp above
     * its font size, for example 14 sp to 16 sp.
     */
    object Typography {
        val titleSize = 14.sp
        val titleLineHeight = 16.sp
        val titleWeight = FontWeight.Bold
        val subtitleSize = 12.sp
        val subtitleLineHeight = 14.sp
        val subtitleWeight = FontWeight.Medium
        val captionSize = 11.sp
        val captionLineHeight = 13.sp
        val captionWeight = FontWeight.Normal
    }
}
