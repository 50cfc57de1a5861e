package org.jetbrains.crystal.theme

import androidx.compose.ui.graphics.Color

object CrystalPalette {
    object Grays {
        // Whites
        val white100 = Color(0xFFFFFFFF)
        /**
         * The number in each name is the alpha percent: white93 is white at 0.93 alpha.
         */
        val white93 = white100.copy(alpha = 0.93f)
        val white83 = white100.copy(alpha = 0.83f)
        val white53 = white100.copy(alpha = 0.53f)
        val white40 = white100.copy(alpha = 0.4f)
        val white26 = white100.copy(alpha = 0.26f)
        val white20 = white100.copy(alpha = 0.2f)
        val white12 = white100.copy(alpha = 0.12f)
        val white7 = white100.copy(alpha = 0.07f)
        val white5 = white100.copy(alpha = 0.05f)

        // Blacks
        val black100 = Color(0xFF1D273D)
        /**
         * These are black100's navy at reduced alpha, not pure black.
         */
        val black90 = black100.copy(alpha = 0.9f)
        val black60 = black100.copy(alpha = 0.6f)
        val black40 = black100.copy(alpha = 0.4f)
        val black28 = black100.copy(alpha = 0.28f)
        val black20 = black100.copy(alpha = 0.2f)
        /**
         * This is pure black, unlike the other Blacks, which tint the navy black100, so it does
         * not follow changes to black100.
         */
        val black15 = Color(0xFF000000).copy(alpha = 0.15f)
        val black12 = black100.copy(alpha = 0.12f)
        val black7 = black100.copy(alpha = 0.07f)
        val black6 = black100.copy(alpha = 0.06f)

        // Specific grays
        val gray6 = Color(0xFF6C707E)
        val gray11 = Color(0xFFCED0D6)
    }

    // Semantic colors
    object General {
        val windowBackground = ThemeColor(light = Color(0xFFF0F0F0), dark = Color(0xFF262930))
        /**
         * Dark mode uses pure black at 32% alpha, not black100.
         */
        val islandBackground = ThemeColor(light = Grays.white100.copy(alpha = 0.9f), dark = Color(0xFF000000).copy(alpha = 0.32f))
        val secondaryIslandBackground = ThemeColor(light = Grays.white40, dark = Grays.black15)
        val popupBackground = ThemeColor(light = Grays.white100, dark = Color(0xFF121314).copy(alpha = 0.95f))
        val notificationBackground = ThemeColor(light = Grays.white100, dark = Color(0xFF121314).copy(alpha = 0.6f))
        val primaryBackground = ThemeColor(light = Grays.black12, dark = Grays.white12)
        val secondaryBackground = ThemeColor(light = Grays.black6, dark = Grays.white7)
        val primaryText = ThemeColor(light = Grays.black90, dark = Grays.white93)
        val secondaryText = ThemeColor(light = Grays.black60, dark = Grays.white53)
        val tertiaryText = ThemeColor(light = Grays.black28, dark = Grays.white26)
        val searchTextSelection = ThemeColor(light = Color(0xFFFFB800).copy(alpha = 0.4f))
        val primaryBorder = ThemeColor(light = Grays.black20, dark = Grays.white26)
        val popupBorder = ThemeColor(light = Grays.white100, dark = Grays.white7)
        val secondaryBorder = ThemeColor(light = Grays.black12, dark = Grays.white12)
        val tertiaryBorder = ThemeColor(light = Grays.black7, dark = Grays.white7)
        val hover = ThemeColor(light = Grays.black6, dark = Grays.white5)
        /** Hover of a control that sits on a hovered row. */
        val secondaryHover = ThemeColor(light = Grays.black12, dark = Grays.white12)
        /** A clickable card on an island, its hover, and the hover of one half of a split card. */
        val cardBackground = ThemeColor(light = Grays.white100, dark = Grays.white5)
        val cardHover = ThemeColor(light = Grays.black6, dark = Grays.white12)
        val splitCardHover = ThemeColor(light = Grays.black12, dark = Grays.white12)
        val primaryIcon = ThemeColor(light = Grays.black90, dark = Grays.white83)
        /**
         * This is the same ThemeColor instance, so changing secondaryText also changes this.
         */
        val secondaryIcon = secondaryText
        val tertiaryIcon = tertiaryText
    }

    object Notifications {
        /**
         * Color(0) has RGB zero, so after the copy this is black at 40% alpha.
         */
        val base = ThemeColor(light = Grays.white40, dark = Color(0).copy(alpha = 0.4f))
        /**
         * Color(Int) reads the literal as ARGB, so these six-digit values start fully transparent;
         * the copy then sets the alpha, and only the RGB digits matter.
         */
        val default = ThemeColor(light = Color(0xFFFFFF).copy(alpha = 0.93f), dark = Color(0x121314).copy(alpha = 0.6f))
        val defaultTint = ThemeColor(light = Color(0x1D273D).copy(alpha = 0.2f), dark = Color(0xFFFFFF).copy(alpha = 0.26f))
        /** The shadow under a notification that floats over the content. */
        val shadow = ThemeColor(light = Color.Black.copy(alpha = 0.16f), dark = Color.Black.copy(alpha = 0.4f))
    }

    object Statuses {
        // 100% => base color, 20% => background, 10% => subtle background
        val green = ThemeColor(light = Color(0xFF0EAB36), dark = Color(0xFF78BE5E))
        val greenText = ThemeColor(light = Color(0xFF009926), dark = Color(0xFFA8DE94))
        /**
         * The alpha 0.2f becomes 0x33 (0.2 × 255 = 51), so the light value is 0x330EAB36. The
         * backgrounds are derived from green and follow any change to it.
         */
        val greenBackground = ThemeColor(light = green.light.copy(alpha = 0.2f), dark = green.dark.copy(alpha = 0.2f))
        val greenSubtleBackground = ThemeColor(light = green.light.copy(alpha = 0.1f), dark = green.dark.copy(alpha = 0.1f))

        val red = ThemeColor(light = Color(0xFFE55765), dark = Color(0xFFD14A6A))
        val redText = ThemeColor(light = Color(0xFFD24352), dark = Color(0xFFE94A70))
        val redBackground = ThemeColor(light = red.light.copy(alpha = 0.2f), dark = red.dark.copy(alpha = 0.2f))
        val redSubtleBackground = ThemeColor(light = red.light.copy(alpha = 0.1f), dark = red.dark.copy(alpha = 0.1f))

        private val purple = ThemeColor(light = Color(0xFF834DF0), dark = Color(0xFFB99BF8))
        val purpleText = ThemeColor(light = Color(0xFF834DF0), dark = Color(0xFFB99BF8))
        val purpleBackground = ThemeColor(light = purple.light.copy(alpha = 0.2f), dark = purple.dark.copy(alpha = 0.2f))

        val yellow = ThemeColor(light = Color(0xFFFFAF0F), dark = Color(0xFFDDAA34))
        val yellowText = ThemeColor(light = Color(0xFFD76F00), dark = Color(0xFFDDAA34))
        /**
         * The light backgrounds use 0xFFF37D00, not yellow.light, so they do not follow changes to
         * yellow.
         */
        val yellowBackground = ThemeColor(light = Color(0xFFF37D00).copy(alpha = 0.2f), dark = Color(0xFFDDAA34).copy(alpha = 0.2f))
        val yellowSubtleBackground = ThemeColor(light = Color(0xFFF37D00).copy(alpha = 0.1f), dark = Color(0xFFDDAA34).copy(alpha = 0.1f))
        val darkYellow = ThemeColor(light = yellow.dark)

        val darkYellowBackground = ThemeColor(light = darkYellow.light.copy(alpha = 0.2f), dark = darkYellow.dark.copy(alpha = 0.2f))

        val pink = ThemeColor(light = Color(0xFFEA368A))
    }

    // Accent colors
    object Blues {
        val primaryAccent = ThemeColor(light = Color(0xFF4682FA), dark = Color(0xFF167DFF))
        /**
         * hover keeps the accent hue at 90% alpha, so whatever is behind shows through slightly.
         */
        val primaryAccentHover = ThemeColor(light = primaryAccent.light.copy(alpha = 0.9f), dark = primaryAccent.dark.copy(alpha = 0.9f))
        val secondaryAccent = ThemeColor(light = Color(0xFF315FBD), dark = Color(0xFF4CA6FF))
        val secondaryAccentHover = ThemeColor(light = Color(0xFF5C89E5), dark = Color(0xFF78BCFF))
    }
}
