/*
 * Renders themed push buttons from a few style flags, plus two split buttons that add a dropdown
 * chevron. Each public `Button` overload funnels into the content-slot `Button`. That function
 * chooses the primary, text or secondary palette, animates the background from the hover, press
 * and focus state of one interaction source, and passes the resolved `ButtonColors` to the private
 * `ButtonLayout`. `ButtonLayout` draws the surface, handles the click and shifts the button down
 * while pressed. `SplitButton2` builds its own two-region row instead: the main area runs the
 * selected option's action, and the chevron toggles a `Menu` anchored to the row's measured size.
 */
package org.jetbrains.crystal

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ProvideTextStyle
import androidx.compose.material.Text
import androidx.compose.material.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.platform.images.GenericImageKeys

import org.jetbrains.crystal.decorations.clickable
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor
import org.jetbrains.crystal.theme.WithContentColor

/**
 * Shared sizes, all in `unit`. The large variant doubles the padding (vertical 0.5 to 1,
 * horizontal 1.5 to 3) and raises the minimum height from 3 to 4 units.
 */
val DefaultButtonShape: RoundedCornerShape = RoundedCornerShape(0.5.unit)
val defaultButtonPaddingValues: PaddingValues = PaddingValues(vertical = 0.5.unit, horizontal = 1.5.unit)
private val LargePaddingValues = PaddingValues(vertical = 1.unit, horizontal = 3.unit)
private val DefaultMinHeight = 3.unit
val largeButtonMinHeight = 4.unit

/**
 * `ThemeColor` values are resolved with `.current` during composition, while plain `Color` values
 * are used as they are.
 */
private val PrimaryBackgroundColor: ThemeColor = CrystalPalette.Blues.primaryAccent
private val PrimaryHoveredBackgroundColor: ThemeColor = CrystalPalette.Blues.primaryAccentHover
private val PrimaryContentColor: Color = CrystalPalette.Grays.white93
private val SecondaryBackgroundColor: Color = Color.Transparent
private val SecondaryHoveredBackgroundColor = ThemeColor(CrystalPalette.Grays.black6, CrystalPalette.Grays.white7)
private val SecondaryContentColor = ThemeColor(CrystalPalette.Grays.black90, CrystalPalette.Grays.white93)
private val SecondaryBorderColor = ThemeColor(CrystalPalette.Grays.black20, CrystalPalette.Grays.white26)
private val TextBackgroundColor: Color = Color.Transparent
private val TextHoveredBackgroundColor = ThemeColor(CrystalPalette.Grays.black6, CrystalPalette.Grays.white7)
private val TextContentColor: ThemeColor = CrystalPalette.General.primaryText
private val DangerContentColor: ThemeColor = CrystalPalette.Statuses.redText

@Composable
fun Button(
  textContent: String,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  primary: Boolean = false,
  text: Boolean = false,
  danger: Boolean = false,
  large: Boolean = false,
  padding: PaddingValues = if (large) LargePaddingValues else defaultButtonPaddingValues,
  shape: CornerBasedShape = DefaultButtonShape,
  contentStyle: TextStyle = MaterialTheme.typography.body2,
  colors: ButtonColors? = null,
  onClick: () -> Unit,
) {
  // Wraps the string in `Text`; the rest of the styling comes from the content-slot overload
  // below.
  Button(onClick, modifier, enabled, primary, text, danger, large, padding, shape, contentStyle, colors) {
    Text(textContent)
  }
}

/**
 * Picks the variant by precedence: `primary` wins over `text`, and `text` wins over the outlined
 * default, so `danger` has no effect on a primary button. A non-null `colors` replaces the
 * computed color set, but the hover background is still computed.
 */
@Composable
fun Button(
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  primary: Boolean = false,
  text: Boolean = false,
  danger: Boolean = false,
  large: Boolean = false,
  padding: PaddingValues = if (large) LargePaddingValues else defaultButtonPaddingValues,
  shape: CornerBasedShape = DefaultButtonShape,
  contentStyle: TextStyle = MaterialTheme.typography.body2,
  colors: ButtonColors? = null,
  content: @Composable () -> Unit,
) {
  // The same source is passed to `ButtonLayout`, so one stream of interactions drives both the
  // color here and the press offset there.
  val interactionSource = remember { MutableInteractionSource() }
  val isHovered by interactionSource.collectIsHoveredAsState()
  val isPressed by interactionSource.collectIsPressedAsState()
  val isFocused by interactionSource.collectIsFocusedAsState()
  if (primary) {
    // Disabled primary buttons halve the accent's alpha (an alpha of 1 becomes 0.5). Hover, press
    // and focus all share the hover color.
    val targetBackgroundColor = if (!enabled) PrimaryBackgroundColor.current.let {
      it.copy(alpha = it.alpha * 0.5f)
    } else if (!isHovered && !isPressed && !isFocused) PrimaryBackgroundColor.current else PrimaryHoveredBackgroundColor.current
    // Animates over 100 ms while enabled; `snap()` makes a change caused by disabling take effect
    // at once.
    val backgroundColor by animateColorAsState(targetBackgroundColor, animationSpec = if (enabled) tween(100) else snap())
    // The disabled background is the same animated value, so `ButtonLayout`'s
    // `backgroundColor(false)` returns the halved accent rather than a Material default.
    val resolvedColors = colors ?: ButtonDefaults.buttonColors(
      backgroundColor = backgroundColor,
      contentColor = PrimaryContentColor,
      disabledBackgroundColor = backgroundColor,
      disabledContentColor = PrimaryContentColor.copy(alpha = PrimaryContentColor.alpha * 0.5f),
    )
    // No border is passed, so the primary variant has no outline.
    ButtonLayout(onClick, modifier, enabled, large, padding = padding, shape = shape, colors = resolvedColors, interactionSource = interactionSource) {
      CompositionLocalProvider(LocalTextStyle provides contentStyle) { content() }
    }
  }
  else if (text) {
    // At rest the text variant is transparent and gets a tint only on hover, press or focus; there
    // is no separate disabled background.
    val targetBackgroundColor = if (!isHovered && !isPressed && !isFocused) TextBackgroundColor else TextHoveredBackgroundColor.current
    val backgroundColor by animateColorAsState(targetBackgroundColor, animationSpec = if (enabled) tween(100) else snap())
    // `danger` swaps the normal text color for the red status color; both dim to half alpha when
    // disabled.
    val resolvedColors = colors ?: if (danger) {
      ButtonDefaults.textButtonColors(
        backgroundColor = backgroundColor,
        contentColor = DangerContentColor.current,
        disabledContentColor = DangerContentColor.current.let { it.copy(alpha = it.alpha * 0.5f) },
      )
    }
    else {
      ButtonDefaults.textButtonColors(
        backgroundColor = backgroundColor,
        contentColor = TextContentColor.current,
        disabledContentColor = TextContentColor.current.let { it.copy(alpha = it.alpha * 0.5f) },
      )
    }
    ButtonLayout(onClick, modifier, enabled, large, padding = padding, shape = shape, colors = resolvedColors, interactionSource = interactionSource) {
      CompositionLocalProvider(LocalTextStyle provides contentStyle) { content() }
    }
  }
  else {
    // The outlined variant also rests transparent, but unlike the text variant it draws a border.
    val targetBackgroundColor = if (!isHovered && !isPressed && !isFocused) SecondaryBackgroundColor else SecondaryHoveredBackgroundColor.current
    val backgroundColor by animateColorAsState(targetBackgroundColor, animationSpec = if (enabled) tween(100) else snap())
    // The border keeps full alpha when enabled and drops to half when disabled.
    val borderColorAlpha = if (enabled) 1f else 0.5f
    val stroke = BorderStroke(1.dp, SecondaryBorderColor.current.let { it.copy(alpha = it.alpha * borderColorAlpha) })
    val resolvedColors = colors ?: if (danger) {
      ButtonDefaults.outlinedButtonColors(
        backgroundColor = backgroundColor,
        contentColor = DangerContentColor.current,
        disabledContentColor = DangerContentColor.current.let { it.copy(alpha = it.alpha * 0.5f) },
      )
    }
    else {
      ButtonDefaults.outlinedButtonColors(
        backgroundColor = backgroundColor,
        contentColor = SecondaryContentColor.current,
        disabledContentColor = SecondaryContentColor.current.let { it.copy(alpha = it.alpha * 0.5f) },
      )
    }
    // Here `stroke` and `padding` fill the positional `border` and `padding` parameters of
    // `ButtonLayout`.
    ButtonLayout(onClick, modifier, enabled, large, stroke, padding, shape = shape, colors = resolvedColors, interactionSource = interactionSource) {
      CompositionLocalProvider(LocalTextStyle provides contentStyle) { content() }
    }
  }
}

/** A button labelled [text], for callers that name the label `text`. */
@Composable
fun Button(
  onClick: () -> Unit,
  text: String,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  primary: Boolean = false,
  danger: Boolean = false,
  large: Boolean = false,
) {
  // The `text` string here is the label. The text-variant flag keeps its default of false, so this
  // overload gives a primary or outlined button only.
  Button(text, modifier, enabled, primary, danger = danger, large = large, onClick = onClick)
}

/** A borderless button showing [text]. */
@Composable
fun TextButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
  // `text = true` selects the borderless branch; `primary` and `danger` stay false.
  Button(text, modifier, enabled, text = true, onClick = onClick)
}

/**
 * An outlined button with a downward chevron after the content. Its end padding is 1 unit instead
 * of the default 1.5, so the chevron sits closer to the edge. Start, top and bottom keep the
 * default padding, and `start` is resolved for the current layout direction.
 */
@Composable
fun SplitButton(
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  content: @Composable () -> Unit,
) {
  val layoutDirection = LocalLayoutDirection.current
  Button(
    onClick = onClick,
    modifier = modifier,
    enabled = enabled,
    primary = false,
    padding = PaddingValues(
      start = defaultButtonPaddingValues.calculateStartPadding(layoutDirection),
      top = defaultButtonPaddingValues.calculateTopPadding(),
      end = 1.unit,
      bottom = defaultButtonPaddingValues.calculateBottomPadding(),
    ),
  ) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(0.5.unit)) {
      content()
      // `chevronRight` rotated 90 degrees clockwise points down.
      Icon(GenericImageKeys.chevronRight, modifier = Modifier.rotate(90f), size = 2.unit)
    }
  }
}

/**
 * The caller owns `selectedIndex` and must feed back the index it receives through
 * `onSelectionChange`; this function only reports picks.
 */
@Composable
fun SplitButton2(
  options: List<SplitButtonOption>,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  primary: Boolean = false,
  large: Boolean = false,
  selectedIndex: Int = 0,
  shape: CornerBasedShape = DefaultButtonShape,
  onSelectionChange: (Int) -> Unit = remember { { _ -> } },
) {
  // An empty list throws `IllegalArgumentException` before anything is composed.
  require(options.isNotEmpty()) { "SplitButton2 requires at least one option" }

  val density = LocalDensity.current
  val minHeight = if (large) largeButtonMinHeight else DefaultMinHeight
  val padding = if (large) LargePaddingValues else defaultButtonPaddingValues
  // Starts at zero width and the minimum height, and resets when `large` changes.
  // `onGloballyPositioned` later replaces it with the measured size.
  val anchorSize = remember(large) { mutableStateOf(DpSize(0.dp, minHeight)) }
  val expandedState = remember { mutableStateOf(false) }
  // An out-of-range index falls back to the first option. With three options, index 5 or -1 both
  // show `options[0]`.
  val currentOption = options.getOrNull(selectedIndex) ?: options.first()
  val interactionSource = remember { MutableInteractionSource() }
  // Separate sources let the main area and the chevron track their own clicks. Hover and press are
  // merged for the background, but focus comes only from the main area.
  val dropdownInteractionSource = remember { MutableInteractionSource() }
  val isHovered by interactionSource.collectIsHoveredAsState()
  val isPressed by interactionSource.collectIsPressedAsState()
  val isFocused by interactionSource.collectIsFocusedAsState()
  val isDropdownHovered by dropdownInteractionSource.collectIsHoveredAsState()
  val isDropdownPressed by dropdownInteractionSource.collectIsPressedAsState()
  val isAnyHovered = isHovered || isDropdownHovered
  val isAnyPressed = isPressed || isDropdownPressed

  val backgroundColor by if (primary) {
    animateColorAsState(
      targetValue = when {
        // The disabled, rest and hover rules match the primary branch of `Button`, except that
        // hover or press on either region counts.
        !enabled -> PrimaryBackgroundColor.current.let { it.copy(alpha = it.alpha * 0.5f) }
        !isAnyHovered && !isAnyPressed && !isFocused -> PrimaryBackgroundColor.current
        else -> PrimaryHoveredBackgroundColor.current
      },
      animationSpec = if (enabled) tween(100) else snap(),
    )
  }
  else {
    animateColorAsState(
      targetValue = when {
        !isAnyHovered && !isAnyPressed && !isFocused -> SecondaryBackgroundColor
        else -> SecondaryHoveredBackgroundColor.current
      },
      animationSpec = if (enabled) tween(100) else snap(),
    )
  }
  // The content color switches at once; only the background and the offset animate.
  val contentColor = if (primary) {
    if (enabled) PrimaryContentColor else PrimaryContentColor.copy(alpha = PrimaryContentColor.alpha * 0.5f)
  }
  else {
    if (enabled) SecondaryContentColor.current else SecondaryContentColor.current.let { it.copy(alpha = it.alpha * 0.5f) }
  }
  // A primary split button has no border. The null then also makes the divider fall back to the
  // general border color.
  val borderColor = if (primary) null else SecondaryBorderColor.current.let { it.copy(alpha = it.alpha * if (enabled) 1f else 0.5f) }
  val border = borderColor?.let { BorderStroke(1.dp, it) }
  // Pressing either region moves the whole row down 1 dp over 100 ms.
  val targetYOffset by if (isAnyPressed) {
    animateFloatAsState(1f, animationSpec = if (enabled) tween(100) else snap())
  }
  else {
    animateFloatAsState(0f, animationSpec = if (enabled) tween(100) else snap())
  }

  Box {
    // The offset is applied outside the caller's modifier, so the press shift moves everything the
    // caller added as well.
    Row(
      modifier = Modifier
        .offset(y = targetYOffset.dp)
        .then(modifier)
        .requiredHeightIn(minHeight)
        .pointerHoverIcon(if (enabled) PointerIcon.Hand else PointerIcon.Default)
        .minimumInteractiveComponentSize()
        .semantics { role = Role.Button }
        .surface(shape, backgroundColor, border)
        // The measured size of the button anchors the dropdown menu
        .onGloballyPositioned { coordinates ->
          anchorSize.value = DpSize(with(density) { coordinates.size.width.toDp() }, with(density) { coordinates.size.height.toDp() })
        }
        .zIndex(1f),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      WithContentColor(contentColor) {
        // The main action is clickable only when both the button and the selected option are
        // enabled. `weight(1f, fill = false)` lets the label shrink to leave room for the divider
        // and chevron.
        Box(
          modifier = Modifier
            .clickable(
              enabled = enabled && currentOption.enabled,
              indication = null,
              interactionSource = interactionSource,
              onClick = currentOption.onClick,
            )
            .weight(1f, fill = false)
            .padding(padding),
          contentAlignment = Alignment.Center,
        ) {
          // The label always uses `body2`; this function has no `contentStyle` parameter.
          CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
            Text(currentOption.text)
          }
        }

        // Vertical divider between the main action and the dropdown toggle
        Box(
          modifier = Modifier
            .requiredHeightIn(minHeight)
            .padding(vertical = 0.5.unit)
            .background(borderColor ?: CrystalPalette.General.primaryBorder.current)
            .padding(horizontal = 0.5.dp),
        )

        // The chevron region depends only on the button's `enabled`, so it still toggles when the
        // current option is disabled. Its vertical padding matches the label's so both regions are
        // the same height.
        Box(
          modifier = Modifier
            .clickable(
              enabled = enabled,
              indication = null,
              interactionSource = dropdownInteractionSource,
              onClick = { expandedState.value = !expandedState.value },
            )
            .padding(
              start = 0.75.unit,
              top = padding.calculateTopPadding(),
              end = 0.75.unit,
              bottom = padding.calculateBottomPadding(),
            ),
          contentAlignment = Alignment.Center,
        ) {
          Icon(GenericImageKeys.chevronDown)
        }
      }
    }

    // With a single option no menu is composed, so the chevron flips `expandedState` without
    // showing anything.
    if (options.size > 1) {
      // Each item's click lambda is remembered by callback and index and reports the item's index
      // rather than running the option's own `onClick`.
      Menu(
        options.mapIndexed { index, option ->
          MenuItem(
            text = option.text,
            enabled = option.enabled,
            testTag = option.testTag,
            onClick = remember(onSelectionChange, index) { { onSelectionChange(index) } },
          )
        },
        enabled = enabled,
        expandedState = expandedState,
      ) {
        // An invisible block the size of the measured row gives the menu the button's footprint to
        // anchor to.
        Spacer(Modifier.requiredSize(anchorSize.value))
      }
    }
  }
}

/**
 * Applies the optional border, then the background, then a clip, all with one shape, so corners
 * and any later content follow the same outline.
 */
private fun Modifier.surface(shape: Shape, backgroundColor: Color, border: BorderStroke?) =
  then(if (border != null) Modifier.border(border, shape) else Modifier).background(backgroundColor, shape).clip(shape)

/**
 * Shared body of every `Button` variant: it reads the resolved colors for the current enabled
 * state and lays the content out in a centered row.
 */
@Composable
private fun ButtonLayout(
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  large: Boolean = false,
  border: BorderStroke? = null,
  padding: PaddingValues = if (large) LargePaddingValues else defaultButtonPaddingValues,
  minHeight: Dp = if (large) largeButtonMinHeight else DefaultMinHeight,
  shape: CornerBasedShape = DefaultButtonShape,
  colors: ButtonColors = ButtonDefaults.buttonColors(),
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
  content: @Composable RowScope.() -> Unit,
) {
  // `ButtonColors` returns state, so the colors update whenever `enabled` or the animated input
  // changes.
  val backgroundColor by colors.backgroundColor(enabled)
  val contentColor by colors.contentColor(enabled)
  val isPressed by interactionSource.collectIsPressedAsState()
  // Same press offset as `SplitButton2`, driven only by this button's press state.
  val targetYOffset by if (isPressed) {
    animateFloatAsState(1f, animationSpec = if (enabled) tween(100) else snap())
  }
  else {
    animateFloatAsState(0f, animationSpec = if (enabled) tween(100) else snap())
  }
  WithContentColor(contentColor) {
    // `clickable` comes after `clip`, so the clickable area follows the surface shape. The hand
    // cursor appears only while enabled.
    Box(
      modifier = Modifier
        .offset(y = targetYOffset.dp)
        .then(modifier)
        .requiredHeightIn(minHeight)
        .pointerHoverIcon(if (enabled) PointerIcon.Hand else PointerIcon.Default)
        .minimumInteractiveComponentSize()
        .semantics { role = Role.Button }
        .surface(shape, backgroundColor, border)
        .clickable(enabled = enabled, indication = null, interactionSource = interactionSource, onClick = onClick),
      propagateMinConstraints = true,
      contentAlignment = Alignment.TopStart,
    ) {
      // Sets the `button` typography as a base. The content lambdas from `Button` install
      // `contentStyle` inside it, so their text uses that style instead.
      ProvideTextStyle(MaterialTheme.typography.button) {
        // The minimum width comes from the Material button default and the minimum height from the
        // variant, with padding applied inside that minimum.
        Row(
          Modifier.defaultMinSize(minWidth = ButtonDefaults.MinWidth, minHeight = minHeight).padding(padding),
          horizontalArrangement = Arrangement.Center,
          verticalAlignment = Alignment.CenterVertically,
          content = content,
        )
      }
    }
  }
}
