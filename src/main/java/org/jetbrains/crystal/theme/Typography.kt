package org.jetbrains.crystal.theme

import androidx.compose.material.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val defaultFontFamily: FontFamily get() = getSystemFont()

/**
 * The UI's text styles, all in the system font: bold headings from 23 sp (h1) down to 12 sp (h6),
 * body text at 14 and 13 sp.
 */
val defaultTypography: Typography = Typography(
    defaultFontFamily = defaultFontFamily,
    h1 = TextStyle(fontWeight = FontWeight.Bold, fontSize = 23.sp),
    h2 = TextStyle(fontWeight = FontWeight.Bold, fontSize = 20.sp),
    h3 = TextStyle(fontWeight = FontWeight.Bold, fontSize = 18.sp),
    h4 = TextStyle(fontWeight = FontWeight.Bold, fontSize = 16.sp),
    h5 = TextStyle(fontWeight = FontWeight.Bold, fontSize = 14.sp),
    h6 = TextStyle(fontWeight = FontWeight.Bold, fontSize = 12.sp),
    body1 = TextStyle(fontSize = 14.sp),
    body2 = TextStyle(fontSize = 13.sp),
)

/**
 * The smallest body text, for hints and captions.
 */
val Typography.body3: TextStyle get() = body2.copy(fontSize = 12.sp)
