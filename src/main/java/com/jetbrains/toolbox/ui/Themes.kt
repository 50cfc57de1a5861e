/*
 * Defines the colours, type scale, menu and tooltip styles for a Compose desktop UI, and the
 * composables that install them. Colours are paired by theme in ThemeColor values. Two Material
 * Colors palettes are built from those pairs, and the menu and tooltip styles reuse the same
 * pairs. GatewayTheme picks a palette from isDark, animates every colour toward it, and provides
 * the type scale and styles to its content. UiTheme chooses between GatewayTheme and CrystalTheme
 * by reading LocalGatewayIntegration.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.Colors
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Typography
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.TooltipPlacement

import com.jetbrains.toolbox.ui.components.layout.gatewayListItemIndication

import org.jetbrains.crystal.theme.ThemeColor
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.theme.CrystalTheme
import org.jetbrains.crystal.theme.LocalMenuStyle
import org.jetbrains.crystal.theme.LocalTooltipStyle
import org.jetbrains.crystal.theme.MenuStyle
import org.jetbrains.crystal.theme.TooltipStyle
import org.jetbrains.crystal.theme.getSystemFont
import com.jetbrains.app.desktop.compose.unit

/**
 * Uses the same base value as the dark popup background, but fully opaque.
 */
@Suppress("unused")
val HEADER_BACKGROUND = Color(0xFF121314)

@Suppress("unused")
val WARNING_TEXT_COLOR = ThemeColor(
  light = Color(0xFFCC8B00),
  dark = Color(0xFFEDA200)
)

private val NEW_INDICATOR_CONTENT_COLOR = ThemeColor(
  light = Color.White
)

val NEW_INDICATOR_BACKGROUND = ThemeColor(
  light = Color(0xFFEA368A)
)

/**
 * Base text colour for both palettes: 90% opaque dark navy for light surfaces and 93% opaque white
 * for dark ones.
 */
private val GATEWAY_PRIMARY_TEXT_COLOR = ThemeColor(
  light = Color(0xFF1D273D).copy(alpha = 0.9f),
  dark = Color(0xFFFFFFFF).copy(alpha = 0.93f)
)

/**
 * Same base colours as the primary text, at lower alpha. Secondary text (0.6/0.53) and delimiters
 * (0.2/0.18) step down in weight by opacity alone.
 */
@Suppress("unused")
val GATEWAY_SECONDARY_TEXT_COLOR = ThemeColor(
  light = Color(0xFF1D273D).copy(alpha = 0.6f),
  dark = Color(0xFFFFFFFF).copy(alpha = 0.53f)
)

@Suppress("unused")
val GATEWAY_DELIMITER_COLOR = ThemeColor(
  light = Color(0xFF1D273D).copy(alpha = 0.2f),
  dark = Color(0xFFFFFFFF).copy(alpha = 0.18f),
)

/**
 * The dark variant darkens with 15% black rather than lightening, unlike the popup hover below,
 * which adds 7% white.
 */
@Suppress("unused")
val GATEWAY_DEFAULT_HOVER_BACKGROUND = ThemeColor(
  light = Color(0xFF1D273D).copy(alpha = 0.06f),
  dark = Color(0xFF000000).copy(alpha = 0.15f)
)

@Suppress("unused")
val GATEWAY_ACTIVE_COLOR = ThemeColor(
  light = Color(0xFF0EAB36),
  dark = Color(0xFF78BE5E)
)

@Suppress("unused")
val GATEWAY_ERROR_COLOR = ThemeColor(
  light = Color(0xFFE55765),
  dark = Color(0xFFEF6183)
)

@Suppress("unused")
val GATEWAY_HIBERNATED_COLOR = ThemeColor(
  light = Color(0xFF834DF0),
  dark = Color(0xFFB99BF8)
)

@Suppress("unused")
val GATEWAY_WARNING_COLOR = ThemeColor(
  light = Color(0xFFFFAF0F),
  dark = Color(0xFFF2C55C)
)

/**
 * Both themes use the same 40% amber, so a selection looks the same in either mode.
 */
@Suppress("unused")
val GATEWAY_SELECTION_COLOR = ThemeColor(
  light = Color(0xFFFFB800).copy(alpha = 0.4f),
  dark = Color(0xFFFFB800).copy(alpha = 0.4f)
)

/**
 * In dark mode the popup is 95% opaque, so a little of the content behind it shows through.
 */
@Suppress("unused")
val GATEWAY_POPUP_BACKGROUND = ThemeColor(
  light = Color(0xFFFFFFFF),
  dark = Color(0xFF121314).copy(alpha = 0.95f)
)

private val GATEWAY_POPUP_HOVER_BACKGROUND = ThemeColor(
  light = Color(0xFF1D273D).copy(alpha = 0.06f),
  dark = Color(0xFFFFFFFF).copy(alpha = 0.07f)
)

private val GATEWAY_POPUP_HOVER_UNSAFE_BACKGROUND = ThemeColor(
  light = Color(0xFFE55765).copy(alpha = 0.2f),
  dark = Color(0xFFEF6183).copy(alpha = 0.2f)
)

/**
 * An alias, not a copy. Changing GATEWAY_DELIMITER_COLOR also changes the menu separator.
 */
private val GATEWAY_POPUP_DELIMITER_COLOR = GATEWAY_DELIMITER_COLOR

/**
 * The light border equals the light popup background, so it blends in on light surfaces. The dark
 * border is a faint 7% white edge.
 */
@Suppress("unused")
val GATEWAY_POPUP_BORDER_COLOR = ThemeColor(
  light = GATEWAY_POPUP_BACKGROUND.light,
  dark = Color(0xFFFFFFFF).copy(alpha = 0.07f)
)

/**
 * onPrimary and onSecondary take the dark, near-white text colour even in the light palette, so
 * text on the blue primary and secondary stays light. Background and surface text use the navy
 * light variant.
 */
val GatewayLightTheme: Colors =
  lightColors(
    primary = Color(0xFF4682FA),
    primaryVariant = Color(0xFF4682FA),

    secondary = Color(0xFF315FBD),
    secondaryVariant = Color(0xFF315FBD),

    background = Color(0xFFF0F0F0),
    surface = Color(0xFFF0F0F0),
    error = GATEWAY_ERROR_COLOR.light,

    onPrimary = GATEWAY_PRIMARY_TEXT_COLOR.dark,
    onSecondary = GATEWAY_PRIMARY_TEXT_COLOR.dark,
    onBackground = GATEWAY_PRIMARY_TEXT_COLOR.light,
    onSurface = GATEWAY_PRIMARY_TEXT_COLOR.light,
    onError = GATEWAY_ERROR_COLOR.light,
  )

/**
 * No secondaryVariant is passed, so darkColors supplies its default. GatewayTheme animates that
 * default value in dark mode.
 */
val GatewayDarkTheme: Colors =
  darkColors(
    primary = Color(0xFF167DFF),
    primaryVariant = Color(0xFF167DFF),

    secondary = Color(0xFF4CA6FF),

    background = Color(0xFF1F2326),
    surface = Color(0xFF1F2326),
    error = GATEWAY_ERROR_COLOR.dark,

    onPrimary = GATEWAY_PRIMARY_TEXT_COLOR.dark,
    onSecondary = GATEWAY_PRIMARY_TEXT_COLOR.dark,
    onBackground = GATEWAY_PRIMARY_TEXT_COLOR.dark,
    onSurface = GATEWAY_PRIMARY_TEXT_COLOR.dark,
    onError = GATEWAY_ERROR_COLOR.dark,
  )

/**
 * Headings step down in bold from 23 sp (h1) to 12 sp (h6). Subtitles and body text are regular
 * weight at 14, 13, 13 and 12 sp. Each style sets its font family with its own getSystemFont()
 * call.
 */
private val GatewayTypography: Typography = Typography(
  defaultFontFamily = getSystemFont(),
  h1 = TextStyle(
    fontFamily = getSystemFont(),
    fontWeight = FontWeight.Bold,
    fontSize = 23.sp
  ),
  h2 = TextStyle(
    fontFamily = getSystemFont(),
    fontWeight = FontWeight.Bold,
    fontSize = 20.sp
  ),
  h3 = TextStyle(
    fontFamily = getSystemFont(),
    fontWeight = FontWeight.Bold,
    fontSize = 18.sp
  ),
  h4 = TextStyle(
    fontFamily = getSystemFont(),
    fontWeight = FontWeight.Bold,
    fontSize = 14.sp
  ),
  h5 = TextStyle(
    fontFamily = getSystemFont(),
    fontWeight = FontWeight.Bold,
    fontSize = 13.sp
  ),
  h6 = TextStyle(
    fontFamily = getSystemFont(),
    fontWeight = FontWeight.Bold,
    fontSize = 12.sp
  ),
  subtitle1 = TextStyle(
    fontFamily = getSystemFont(),
    fontSize = 14.sp
  ),
  subtitle2 = TextStyle(
    fontFamily = getSystemFont(),
    fontSize = 13.sp
  ),
  body1 = TextStyle(
    fontFamily = getSystemFont(),
    fontSize = 13.sp
  ),
  body2 = TextStyle(
    fontFamily = getSystemFont(),
    fontSize = 12.sp
  ),
)

/**
 * Menu text reuses onBackground from both palettes, so it matches ordinary body text in each
 * theme. Items marked unsafe get the error colour, with a 20% red hover in place of the neutral
 * one.
 */
private val GatewayMenuStyle: MenuStyle = MenuStyle(
  backgroundColor = GATEWAY_POPUP_BACKGROUND,
  borderColor = GATEWAY_POPUP_BORDER_COLOR,
  contentColor = ThemeColor(GatewayLightTheme.onBackground, GatewayDarkTheme.onBackground),

  indicationColor = GATEWAY_POPUP_HOVER_BACKGROUND,

  cornerRadius = 1.unit,
  itemPaddingValues = PaddingValues(horizontal = 1.25.unit, vertical = 0.25.unit),
  paddingValues = PaddingValues(horizontal = 1.5.unit, vertical = 1.unit),

  separatorColor = GATEWAY_POPUP_DELIMITER_COLOR,
  separatorPadding = PaddingValues(horizontal = 0.unit, vertical = 0.75.unit),
  unsafeContentColor = GATEWAY_ERROR_COLOR,
  unsafeIndicationColor = GATEWAY_POPUP_HOVER_UNSAFE_BACKGROUND,
)

/**
 * Tooltips appear after a 500 ms hover, follow the cursor point offset 2 units downward, and wrap
 * at 330 dp. Their height has no lower bound.
 */
private val GatewayTooltipStyle: TooltipStyle = TooltipStyle(
  backgroundColor = GATEWAY_POPUP_BACKGROUND,
  contentColor = ThemeColor(GatewayLightTheme.onBackground, GatewayDarkTheme.onBackground),
  borderColor = GATEWAY_POPUP_BORDER_COLOR,
  cornerRadius = 0.25.unit,
  paddingValues = PaddingValues(horizontal = 1.unit, vertical = 0.75.unit),
  maxWidth = 330.dp,
  minHeight = Dp.Unspecified,
  placement = TooltipPlacement.CursorPoint(DpOffset(0.unit, 2.unit)),
  delayMillis = 500,
)

/**
 * Wraps content in a Material theme built from one of the two palettes, with every colour animated
 * so a change of isDark fades rather than jumps. isLight is set from isDark directly, so it flips
 * at once while the colours are still moving.
 */
@Composable
internal fun GatewayTheme(isDark: Boolean = false, content: @Composable () -> Unit) {
  val currentTheme = if (isDark) GatewayDarkTheme else GatewayLightTheme

  // Each call keeps its own animation state in the composition, and the calls run unconditionally
  // in a fixed order. When isDark flips, all twelve move together over defaultTween. For example,
  // background goes from F0F0F0 to 1F2326.
  val primary by animateColorAsState(currentTheme.primary, defaultTween())
  val primaryVariant by animateColorAsState(currentTheme.primaryVariant, defaultTween())
  val secondary by animateColorAsState(currentTheme.secondary, defaultTween())
  val secondaryVariant by animateColorAsState(currentTheme.secondaryVariant, defaultTween())
  val background by animateColorAsState(currentTheme.background, defaultTween())
  val surface by animateColorAsState(currentTheme.surface, defaultTween())
  val error by animateColorAsState(currentTheme.error, defaultTween())
  val onPrimary by animateColorAsState(currentTheme.onPrimary, defaultTween())
  val onSecondary by animateColorAsState(currentTheme.onSecondary, defaultTween())
  val onBackground by animateColorAsState(currentTheme.onBackground, defaultTween())
  val onSurface by animateColorAsState(currentTheme.onSurface, defaultTween())
  val onError by animateColorAsState(currentTheme.onError, defaultTween())

  // Colors is built directly from the animated values, not through lightColors or darkColors. That
  // way each recomposition during a transition gets the in-between colours.
  val colors = Colors(
    primary = primary,
    primaryVariant = primaryVariant,

    secondary = secondary,
    secondaryVariant = secondaryVariant,

    background = background,
    surface = surface,
    error = error,

    onPrimary = onPrimary,
    onSecondary = onSecondary,
    onBackground = onBackground,
    onSurface = onSurface,
    onError = onError,

    isLight = !isDark
  )

  MaterialTheme(
    colors = colors,
    typography = GatewayTypography
  ) {
    // Provided inside MaterialTheme so that these values, including LocalIndication, override what
    // MaterialTheme supplies for the same locals.
    CompositionLocalProvider(
      LocalIndication provides gatewayListItemIndication,
      LocalMenuStyle provides GatewayMenuStyle,
      LocalTooltipStyle provides GatewayTooltipStyle,
    ) {
      content()
    }
  }
}

/**
 * Both branches receive the same isDark and content. Only the theme implementation differs, chosen
 * by the boolean in LocalGatewayIntegration.
 */
@Composable
internal fun UiTheme(isDark: Boolean = false, content: @Composable () -> Unit) {
  if (LocalGatewayIntegration.current) {
    GatewayTheme(isDark, content)
  } else {
    CrystalTheme(isDark, content)
  }
}
