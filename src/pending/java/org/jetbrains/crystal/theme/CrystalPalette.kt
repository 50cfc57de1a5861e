package org.jetbrains.crystal.theme

import androidx.compose.ui.graphics.Color

object CrystalPalette {
    object Grays {
        // Whites
        val White100 = Color(0xFFFFFFFF)
        /**
         * The number in each name is the alpha percent: White93 is white at 0.93 alpha.
         */
        val White93 = White100.copy(alpha = 0.93f)
        val White83 = White100.copy(alpha = 0.83f)
        val White53 = White100.copy(alpha = 0.53f)
        val White40 = White100.copy(alpha = 0.4f)
        val White26 = White100.copy(alpha = 0.26f)
        val White20 = White100.copy(alpha = 0.2f)
        val White12 = White100.copy(alpha = 0.12f)
        val White7 = White100.copy(alpha = 0.07f)
        val White5 = White100.copy(alpha = 0.05f)

        // Blacks
        val Black100 = Color(0xFF1D273D)
        /**
         * These are Black100's navy at reduced alpha, not pure black.
         */
        val Black90 = Black100.copy(alpha = 0.9f)
        val Black60 = Black100.copy(alpha = 0.6f)
        val Black40 = Black100.copy(alpha = 0.4f)
        val Black28 = Black100.copy(alpha = 0.28f)
        val Black20 = Black100.copy(alpha = 0.2f)
        /**
         * This is pure black, unlike the other Blacks, which tint the navy Black100, so it does
         * not follow changes to Black100.
         */
        val Black15 = Color(0xFF000000).copy(alpha = 0.15f)
        val Black12 = Black100.copy(alpha = 0.12f)
        val Black7 = Black100.copy(alpha = 0.07f)
        val Black6 = Black100.copy(alpha = 0.06f)

        // Specific grays
        val Gray6 = Color(0xFF6C707E)
        val Gray11 = Color(0xFFCED0D6)
    }

    // Semantic colors
    object General {
        val WindowBackground = ThemeColor(light = Color(0xFFF0F0F0), dark = Color(0xFF262930))
        /**
         * Dark mode uses pure black at 32% alpha, not Black100.
         */
        val IslandBackground = ThemeColor(light = Grays.White100.copy(alpha = 0.9f), dark = Color(0xFF000000).copy(alpha = 0.32f))
        val SecondaryIslandBackground = ThemeColor(light = Grays.White40, dark = Grays.Black15)
        val PopupBackground = ThemeColor(light = Grays.White100, dark = Color(0xFF121314).copy(alpha = 0.95f))
        val NotificationBackground = ThemeColor(light = Grays.White100, dark = Color(0xFF121314).copy(alpha = 0.6f))
        val PrimaryBackground = ThemeColor(light = Grays.Black12, dark = Grays.White12)
        val SecondaryBackground = ThemeColor(light = Grays.Black6, dark = Grays.White7)
        val PrimaryText = ThemeColor(light = Grays.Black90, dark = Grays.White93)
        val SecondaryText = ThemeColor(light = Grays.Black60, dark = Grays.White53)
        val TertiaryText = ThemeColor(light = Grays.Black28, dark = Grays.White26)
        val SearchTextSelection = ThemeColor(light = Color(0xFFFFB800).copy(alpha = 0.4f))
        val PrimaryBorder = ThemeColor(light = Grays.Black20, dark = Grays.White26)
        val PopupBorder = ThemeColor(light = Grays.White100, dark = Grays.White7)
        val SecondaryBorder = ThemeColor(light = Grays.Black12, dark = Grays.White12)
        val TertiaryBorder = ThemeColor(light = Grays.Black7, dark = Grays.White7)
        val Hover = ThemeColor(light = Grays.Black6, dark = Grays.White5)
        val PrimaryIcon = ThemeColor(light = Grays.Black90, dark = Grays.White83)
        /**
         * This is the same ThemeColor instance, so changing SecondaryText also changes this.
         */
        val SecondaryIcon = SecondaryText
    }

    object Notifications {
        /**
         * Color(0) has RGB zero, so after the copy this is black at 40% alpha.
         */
        val Base = ThemeColor(light = Grays.White40, dark = Color(0).copy(alpha = 0.4f))
        /**
         * Color(Int) reads the literal as ARGB, so these six-digit values start fully transparent;
         * the copy then sets the alpha, and only the RGB digits matter.
         */
        val Default = ThemeColor(light = Color(0xFFFFFF).copy(alpha = 0.93f), dark = Color(0x121314).copy(alpha = 0.6f))
        val DefaultTint = ThemeColor(light = Color(0x1D273D).copy(alpha = 0.2f), dark = Color(0xFFFFFF).copy(alpha = 0.26f))
    }

    object Statuses {
        // 100% => base color, 20% => background, 10% => subtle background
        val Green = ThemeColor(light = Color(0xFF0EAB36), dark = Color(0xFF78BE5E))
        val GreenText = ThemeColor(light = Color(0xFF009926), dark = Color(0xFFA8DE94))
        /**
         * The alpha 0.2f becomes 0x33 (0.2 × 255 = 51), so the light value is 0x330EAB36. The
         * backgrounds are derived from Green and follow any change to it.
         */
        val GreenBackground = ThemeColor(light = Green.light.copy(alpha = 0.2f), dark = Green.dark.copy(alpha = 0.2f))
        val GreenSubtleBackground = ThemeColor(light = Green.light.copy(alpha = 0.1f), dark = Green.dark.copy(alpha = 0.1f))

        val Red = ThemeColor(light = Color(0xFFE55765), dark = Color(0xFFD14A6A))
        val RedText = ThemeColor(light = Color(0xFFD24352), dark = Color(0xFFE94A70))
        val RedBackground = ThemeColor(light = Red.light.copy(alpha = 0.2f), dark = Red.dark.copy(alpha = 0.2f))
        val RedSubtleBackground = ThemeColor(light = Red.light.copy(alpha = 0.1f), dark = Red.dark.copy(alpha = 0.1f))

        private val Purple = ThemeColor(light = Color(0xFF834DF0), dark = Color(0xFFB99BF8))
        val PurpleText = ThemeColor(light = Color(0xFF834DF0), dark = Color(0xFFB99BF8))
        val PurpleBackground = ThemeColor(light = Purple.light.copy(alpha = 0.2f), dark = Purple.dark.copy(alpha = 0.2f))

        val Yellow = ThemeColor(light = Color(0xFFFFAF0F), dark = Color(0xFFDDAA34))
        val YellowText = ThemeColor(light = Color(0xFFD76F00), dark = Color(0xFFDDAA34))
        /**
         * The light backgrounds use 0xFFF37D00, not Yellow.light, so they do not follow changes to
         * Yellow.
         */
        val YellowBackground = ThemeColor(light = Color(0xFFF37D00).copy(alpha = 0.2f), dark = Color(0xFFDDAA34).copy(alpha = 0.2f))
        val YellowSubtleBackground = ThemeColor(light = Color(0xFFF37D00).copy(alpha = 0.1f), dark = Color(0xFFDDAA34).copy(alpha = 0.1f))
        val DarkYellow = ThemeColor(light = Yellow.dark)

        val DarkYellowBackground = ThemeColor(light = DarkYellow.light.copy(alpha = 0.2f), dark = DarkYellow.dark.copy(alpha = 0.2f))

        val Pink = ThemeColor(light = Color(0xFFEA368A))
    }

    // Accent colors
    object Blues {
        val PrimaryAccent = ThemeColor(light = Color(0xFF4682FA), dark = Color(0xFF167DFF))
        /**
         * Hover keeps the accent hue at 90% alpha, so whatever is behind shows through slightly.
         */
        val PrimaryAccentHover = ThemeColor(light = PrimaryAccent.light.copy(alpha = 0.9f), dark = PrimaryAccent.dark.copy(alpha = 0.9f))
        val SecondaryAccent = ThemeColor(light = Color(0xFF315FBD), dark = Color(0xFF4CA6FF))
        val SecondaryAccentHover = ThemeColor(light = Color(0xFF5C89E5), dark = Color(0xFF78BCFF))
    }
}
