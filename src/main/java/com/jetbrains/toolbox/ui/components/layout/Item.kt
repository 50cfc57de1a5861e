package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.ui.window.APP_HORIZONTAL_PADDING
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ProvideTextStyle
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.getUnit
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor
import androidx.compose.foundation.Indication
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.input.pointer.PointerIcon
import org.jetbrains.crystal.animations.rememberResettableState
import org.jetbrains.crystal.decorations.cursor
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.CursorDropdownMenu
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.DpOffset
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import org.jetbrains.crystal.layout.alignedByBaseline
import com.jetbrains.toolbox.ui.components.MoreIcon
import com.jetbrains.toolbox.desktop.tray.ContextMenuItem
import org.jetbrains.crystal.TooltipArea

// Default paddings and sizes used by items.
private val PREVENT_DOUBLE_CLICK_TIMEOUT: Duration = 500.toDuration(DurationUnit.MILLISECONDS)
val DefaultItemVerticalPadding = 1.unit
private val DefaultItemHorizontalPadding = APP_HORIZONTAL_PADDING
val DefaultItemContentPadding = PaddingValues(
  horizontal = DefaultItemHorizontalPadding,
  vertical = DefaultItemVerticalPadding,
)
/**
 * Middle items keep a larger bottom padding, 1.25 units instead of 1.
 */
private val DefaultMiddleItemContentPadding = PaddingValues(
  start = DefaultItemHorizontalPadding,
  top = DefaultItemVerticalPadding,
  end = DefaultItemHorizontalPadding,
  bottom = 1.25.unit
)
val DefaultGatewayItemContentPadding = PaddingValues(
  start = 2.unit,
  top = DefaultItemVerticalPadding,
  end = 0.5.unit,
  bottom = DefaultItemVerticalPadding
)
val AvailableToolItemPadding = PaddingValues(
  start = 2.unit,
  top = DefaultItemVerticalPadding,
  end = 1.unit,
  bottom = DefaultItemVerticalPadding
)
val DefaultGatewayMiddleItemContentPadding = PaddingValues(
  start = 2.unit,
  top = DefaultItemVerticalPadding,
  end = 0.5.unit,
  bottom = 1.25.unit
)
private val ItemTitleIconSize = 1.5.unit


// Forces its first child into a fixed square of the given size.
@Composable
fun Resizer(size: Dp, content: @Composable () -> Unit) {
  // Keyed on size so the policy is rebuilt only when the size changes.
  val measurePolicy = remember(size) {
    object : MeasurePolicy {

      override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        // Rounding is done here rather than inside remember, so the pixel size follows the current
        // density.
        val sizePx = size.roundToPx()
        val resizedConstraints = Constraints.fixed(sizePx, sizePx)
        // Parent constraints are ignored and only the first child is measured, so any further
        // children are never measured or placed. Empty content makes first() throw
        // NoSuchElementException.
        val placeable = measurables.first().measure(resizedConstraints)
        return layout(resizedConstraints.maxWidth, resizedConstraints.maxHeight) {
          placeable.place(0, 0)
        }
      }
    }
  }
  Layout(
    content = content,
    measurePolicy = measurePolicy
  )
}

/**
 * Start and end are zero, so by default no horizontal inset is added and a preAction is given a
 * zero-size slot.
 */
private val DefaultPlainItemContentPadding = PaddingValues(
    top = getUnit(2),
    bottom = getUnit(2),
    start = 0.dp,
    end = 0.dp,
)

/**
 *
 * Base composable that can be used to construct items in lists and similar UI elements.
 *
 * @param size the size of the item.
 * @param title the item's title. On the item's left side.
 * @param modifier the item's modifier.
 * @param contentPadding the item's padding.
 * @param animateContentSize whether it should animate the component's size changes or not.
 * @param icon an optional icon for the item. On the item's left side. Placed to the left of [title].
 * @param preAction content that gets rendering in front of the item.
 * @param action the item's action. On the item's right side.
 * @param description the item's description. Lives underneath the [title].
 */
@Composable
public fun Item(
    size: ItemSize,
    title: @Composable RowScope.() -> Unit = {},
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = DefaultPlainItemContentPadding,
    animateContentSize: Boolean = false,
    icon: (@Composable (Dp) -> Unit)? = null,
    preAction: (@Composable BoxScope.(Dp) -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null,
    titleRow: (@Composable RowScope.() -> Unit)? = null,
) {
    // Only vertical padding is applied here. Horizontal padding is laid out as spacers inside the
    // Row so that the start inset can host the preAction.
    val paddingModifier = modifier
        .fillMaxWidth()
        .padding(
            top = contentPadding.calculateTopPadding(),
            bottom = contentPadding.calculateBottomPadding(),
        )
    // The size animation is attached only on request and applies to the padded content.
    val sizeModifier = if (animateContentSize) {
        paddingModifier.animateContentSize(fastTween())
    } else paddingModifier

    Row(
        modifier = sizeModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        val layoutDirection = LocalLayoutDirection.current
        // Start and end are resolved against the layout direction, so they swap sides in
        // right-to-left layouts.
        val contentPaddingStart = contentPadding.calculateStartPadding(layoutDirection)
        val contentPaddingEnd = contentPadding.calculateEndPadding(layoutDirection)

        // The start padding doubles as the preAction slot. The Box is a square exactly
        // contentPaddingStart wide, so a preAction needs a non-zero start padding to get any room.
        if (preAction == null)
            HSpacer(contentPaddingStart)
        else
            Box(
                modifier = Modifier
                    .requiredSize(contentPaddingStart)
                    .align(Alignment.CenterVertically),
                contentAlignment = Alignment.Center,
            ) {
                preAction(contentPaddingStart)
            }

        // The gap after the icon is added only when an icon is present, so titles without icons
        // start right at the start inset.
        icon?.let {
            it(size.iconSize)
            HSpacer(getUnit(1.5))
        }

        // The column takes all width left after the start slot and icon, which keeps the end
        // spacer pinned to the right edge.
        val itemModifier = Modifier
            .weight(1f)

        Column(
            modifier = itemModifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The minimum height keeps the title row the same height even when the title is empty
            // or short.
            SpacedRow(
                spacing = getUnit(1),
                modifier = Modifier.heightIn(getUnit(3)),
            ) {

                // A title row lays out its own pieces in the row itself (a card's name and action).
                if (titleRow != null) titleRow(this@SpacedRow)
                // With both title and action weighted 1f without fill, each is capped at half of
                // the remaining width, and neither is stretched. A long title can therefore wrap
                // or clip even when the action is narrow.
                else Box(
                    modifier = Modifier.weight(1f, fill = false),
                    propagateMinConstraints = false,
                ) {
                    ProvideTextStyle(MaterialTheme.typography.h4) {
                        title(this@SpacedRow)
                    }
                }

                action?.let {
                    Box(
                        modifier = Modifier.weight(1f, fill = false),
                        propagateMinConstraints = false,
                        contentAlignment = Alignment.CenterEnd,
                    ) {
                        it(this@SpacedRow)
                    }
                }
            }

            // The description is drawn in secondary text colour with body2 style below the title
            // row.
            description?.also {
                WithContentColor(
                    CrystalPalette.General.secondaryText,
                    LocalTextStyle provides MaterialTheme.typography.body2,
                ) {
                    it()
                }
            }
        }

        HSpacer(contentPaddingEnd)
    }
}

/**
 *
 * Simplified variation of the base [Item] that avoids usage of [RowScope] receivers. Ideal solutions for basic
 * UI use cases.
 *
 * @param size defines whether the item is a small or large item.
 * @param modifier the item's modifier.
 * @param title the item's title. On the item's left side.
 * @param contentPadding the item's padding.
 * @param animateContentSize whether it should animate the component's size changes or not.
 * @param icon an optional icon for the item. On the item's left side. Placed to the left of [title].
 * @param preAction content that gets rendering in front of the item.
 * @param action the item's action. On the item's right side.
 * @param description the item's description. Lives underneath the [title].
 */
@Composable
public fun SimpleItem(
    size: ItemSize,
    modifier: Modifier = Modifier,
    title: String,
    contentPadding: PaddingValues = DefaultPlainItemContentPadding,
    animateContentSize: Boolean = false,
    icon: (@Composable (Dp) -> Unit)? = null,
    preAction: (@Composable BoxScope.(Dp) -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // This wraps the plain string in the standard title style and passes every other argument
    // through unchanged.
    Item(
        size = size,
        title = {
            Text(
                text = title,
                color = CrystalPalette.General.primaryText.current,
            )
        },
        contentPadding = contentPadding,
        modifier = modifier,
        animateContentSize = animateContentSize,
        icon = icon,
        action = action,
        preAction = preAction,
        description = description,
    )
}

/**
 * A base clickable Item that provides a layout of the Item contract
 */
@Composable
fun ClickableItem(
    size: ItemSize,
    title: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = DefaultItemContentPadding,
    animateContentSize: Boolean = false,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    indication: Indication? = LocalIndication.current,
    icon: (@Composable (Dp) -> Unit)? = null,
    preAction: (@Composable BoxScope.(Dp) -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null,
) {
    val isFocused by interactionSource.collectIsFocusedAsState()
    val isHovered by interactionSource.collectIsHoveredAsState()
    val clickedState = rememberResettableState(false, PREVENT_DOUBLE_CLICK_TIMEOUT)

    // The pre-action is composed only while focused or hovered. Here the interaction source feeds
    // only the clickable modifier, so with a null onClick the pre-action appears only if the
    // caller's source reports focus or hover elsewhere.
    val displayPreAction = isFocused || isHovered

    // The clicked state resets itself after the timeout, so repeated clicks in between are ignored
    val modifierToUse = onClick?.let {
        // The handler is remembered per state and callback so the clickable modifier gets the same
        // lambda across recompositions instead of a fresh one each time.
        modifier.cursor(PointerIcon.Hand).clickable(interactionSource, indication, onClick = remember(clickedState, onClick) {
            {
                // The flag is set before the callback runs, so a second click arriving during or
                // after it is dropped until the flag resets.
                if (!clickedState.value) {
                    clickedState.value = true
                    it()
                }
            }
        })
    } ?: modifier

    // With a null onClick the caller's modifier is passed unchanged, without a hand cursor or
    // click handling.
    Item(
        size,
        title,
        modifierToUse,
        contentPadding,
        animateContentSize,
        icon,
        if (displayPreAction) preAction else null,
        action,
        description
    )
}

@Composable
fun LargeItem(
    title: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = DefaultItemContentPadding,
    animateContentSize: Boolean = false,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    indication: Indication? = LocalIndication.current,
    icon: (@Composable (Dp) -> Unit)? = null,
    preAction: (@Composable BoxScope.(Dp) -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // Fixes the size to L and forwards everything else unchanged.
    ClickableItem(
        size = ItemSize.L,
        title = title,
        modifier = modifier,
        onClick = onClick,
        contentPadding = contentPadding,
        animateContentSize = animateContentSize,
        interactionSource = interactionSource,
        indication = indication,
        icon = if (icon != null) { { size -> icon(size) } } else null,
        preAction = preAction,
        action = action,
        description = if (description != null) { { description() } } else null,
    )
}

/**
 * Horizontal insets only; SmallItem uses this by default.
 */
private val DefaultSmallItemContentPadding = PaddingValues(start = onByEightDp(), end = onByEightDp())
/**
 * Adds top and bottom insets to the same horizontal ones, so middle items sit taller than small
 * ones.
 */
private val DefaultSizedMiddleItemContentPadding =
  PaddingValues(top = onByEightDp(1), bottom = onByEightDp(0.5f), start = onByEightDp(), end = onByEightDp())

/**
 * Size defaults to SM but can be overridden, unlike SmallItem, and the title and icon get the same
 * top offset.
 */
@Composable
fun MiddleItem(
  title: @Composable RowScope.() -> Unit,
  size: ItemSize = ItemSize.SM,
  modifier: Modifier = Modifier,
  onClick: (() -> Unit)? = null,
  contentPadding: PaddingValues = DefaultSizedMiddleItemContentPadding,
  animateContentSize: Boolean = false,
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
  icon: (@Composable (Dp) -> Unit)? = null,
  preAction: (@Composable BoxScope.(Dp) -> Unit)? = null,
  action: (@Composable RowScope.() -> Unit)? = null,
  description: (@Composable ColumnScope.() -> Unit)? = null,
) {

  ClickableItem(
    size = size,
    title = {
      Row(modifier = Modifier.padding(top = onByEightDp(1))) {
        title()
        VerticalSpace(onByEightDp(0.5f))
      }
    },
    icon = if (icon != null) {
      {
        // Matches the title row's top padding so the icon stays level with the title; a null icon
        // is passed on as null rather than as an empty wrapper.
        Box(modifier = Modifier.padding(top = onByEightDp(1))) {
          icon(it)
        }
      }
    } else null,
    description = description,
    preAction = preAction,
    action = action,
    modifier = modifier,
    onClick = onClick,
    contentPadding = contentPadding,
    animateContentSize = animateContentSize,
    interactionSource = interactionSource
  )

}

@Composable
fun SmallItem(
  title: @Composable RowScope.() -> Unit,
  modifier: Modifier = Modifier,
  contentPadding: PaddingValues = DefaultSmallItemContentPadding,
  animateContentSize: Boolean = false,
  icon: (@Composable (Dp) -> Unit)? = null,
  preAction: (@Composable BoxScope.(Dp) -> Unit)? = null,
  action: (@Composable RowScope.() -> Unit)? = null,
  description: (@Composable ColumnScope.() -> Unit)? = null,
  onClick: (() -> Unit)? = null
) {
  // Size is fixed at S, and no interactionSource is passed, so ClickableItem's own default
  // applies.
  ClickableItem(
    size = ItemSize.S,
    title = {
      Row(modifier = Modifier.padding(top = onByEightDp(1))) {
        title()
        VerticalSpace(onByEightDp(0.5f))
      }
    },
    icon = icon,
    description = description,
    preAction = preAction,
    action = action,
    modifier = modifier,
    onClick = onClick,
    contentPadding = contentPadding,
    animateContentSize = animateContentSize
  )
}

// Menu anchored in a box, plus a cursor dropdown menu shown while expanded is true.
@Composable
fun ItemMenu(
    tooltip: String,
    items: List<MenuItem>,
    anchorModifier: Modifier = Modifier,
    onOpen: () -> Unit = {},
    onClose: () -> Unit = {},
    enabled: Boolean = true,
    expanded: MutableState<Boolean> = remember { mutableStateOf(false) },
    anchorIndication: Indication? = rememberDefaultIndication(),
    anchorContent: (@Composable (String) -> Unit)? = null,
) {
    // Seeded from enabled only on first composition; later changes to enabled do not reset it.
    val canTooltipShow = remember { mutableStateOf(enabled) }

    Box {
        // Keyed on the callback, so the wrapper is rebuilt only when onOpen changes.
        // The tooltip is off while the menu is open.
        val handleOpen = remember(onOpen) { { canTooltipShow.value = false; onOpen() } }
        val handleClose = remember(onClose) { { canTooltipShow.value = true; onClose() } }
        // The anchor menu is disabled while the context menu is expanded, so the two menus never
        // open at the same time.
        Menu(
            items,
            modifier = anchorModifier,
            onOpen = handleOpen,
            onClose = handleClose,
            enabled = enabled && !expanded.value,
            anchorIndication = anchorIndication,
        ) {
            ItemMenuAnchor(enabled, tooltip, anchorContent, canTooltipShow)
        }

        // Dismissing clears expanded, which also re-enables the anchor menu above.
        ItemMenuDropdown(items, anchorModifier, handleOpen, handleClose, expanded)
    }
}

// Key that links the icon appended in ItemTitle to the map built by getTitleIconContent.
internal const val TITLE_INLINE_CONTENT_TAG = "titleIcon"

private val ItemTitleInlineIconSize = 2.unit

@Composable
fun ItemTitle(
  title: String,
  modifier: Modifier = Modifier,
  description: String? = null,
  displayIcon: Boolean = false,
  iconDescription: String = " ",
  icon: Map<String, InlineTextContent> = emptyMap(),
  titleTextColor: Color = Color.Unspecified,
) {
  val finalTitle = buildAnnotatedString {
    append(title)

    description?.let {
      withStyle(
        MaterialTheme.typography.body2.toSpanStyle().copy(
          color = CrystalPalette.General.secondaryText.current,
          fontWeight = FontWeight.Normal
        )
      ) {
        // The leading space separates the description from the title.
        append(" $it")
      }
    }

    if (displayIcon) {
      // Compose's appendInlineContent rejects empty alternate text, so this check fails early with
      // a clearer message; the default " " passes it.
      require(iconDescription.isNotEmpty()) { "iconDescription cannot be empty" }
      // The icon shows only if the icon map has TITLE_INLINE_CONTENT_TAG, as getTitleIconContent
      // builds it.
      appendInlineContent(TITLE_INLINE_CONTENT_TAG, iconDescription)
    }
  }

  Text(
    text = finalTitle,
    modifier = modifier,
    color = titleTextColor,
    inlineContent = icon,
  )
}

@Composable
fun ItemContentFlow(
  modifier: Modifier = Modifier,
  content: @Composable FlowRowScope.() -> Unit,
) {
  FlowRow(
    modifier = modifier,
    horizontalArrangement = Arrangement.spacedBy(1.unit),
    content = content,
  )
}

fun getTitleIconContent(
  spacer: Dp = 0.75.unit,
  icon: @Composable (iconDescription: String) -> Unit,
): Map<String, InlineTextContent> {
  return mapOf(
    TITLE_INLINE_CONTENT_TAG to InlineTextContent(
      Placeholder(
        width = (spacer.value + ItemTitleInlineIconSize.value).sp,
        height = ItemTitleInlineIconSize.value.sp,
        placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter
      )
    ) {
      // it is the alternate text passed to appendInlineContent, that is, iconDescription.
      icon(it)
    }
  )
}

@Composable
private fun RowScope.ItemSpacedRowContent(
  action: (@Composable RowScope.() -> Unit)?,
  title: @Composable RowScope.() -> Unit,
) {
  Row(
    modifier = Modifier.weight(1f).alignByBaseline(),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top,
  ) {
    CompositionLocalProvider(
      LocalTextStyle provides MaterialTheme.typography.h3,
    ) {
      title()
    }
  }
  // With no action, only the title row is laid out.
  action?.let {
    alignedByBaseline {
      SpacedRow(
        spacing = 0.5.unit,
        verticalAlignment = Alignment.CenterVertically,
        content = it,
      )
    }
  }
}

// Title row of a small item, moved down by half a unit.
@Composable
private fun SmallItemTitle(title: @Composable RowScope.() -> Unit) {
    Row(modifier = Modifier.padding(top = getUnit(0.5))) {
        title()
    }
}

// Anchor of the item menu. The tooltip is shown only while the menu is enabled and tooltips are allowed;
// without custom anchor content the default "more" icon is used.
@Composable
private fun ItemMenuAnchor(
    enabled: Boolean,
    tooltip: String,
    anchorContent: (@Composable (String) -> Unit)?,
    tooltipEnabled: MutableState<Boolean>,
) {
    // Reading the state here makes the anchor recompose when tooltips are switched on or off.
    val finalTooltip = if (enabled && tooltipEnabled.value) tooltip else null
    if (anchorContent == null) {
        MoreIcon(finalTooltip)
    } else {
        // Custom anchor content receives the same tooltip, which is null when the menu is disabled
        // or tooltips are off.
        anchorContent(finalTooltip.orEmpty())
    }
}

// Dropdown content of the item menu.
@Composable
private fun ItemMenuDropdown(
    items: List<MenuItem>,
    anchorModifier: Modifier,
    onOpen: () -> Unit,
    onClose: () -> Unit,
    contextExpandedState: MutableState<Boolean>,
) {
    Menu(
        items = items,
        modifier = anchorModifier,
        onOpen = onOpen,
        onClose = onClose,
        expandedState = contextExpandedState,
        anchorIndication = null,
    ) {
    }
}

// Icon next to an item title: a spacer followed by the icon resized to the image size.
@Composable
private fun TitleIcon(spacerValue: Float, imageSize: Float, icon: @Composable (String) -> Unit, iconDescription: String) {
    Row {
        // Plain floats become dp here, so a spacerValue of 4f gives a 4 dp gap.
        HSpacer(spacerValue.dp)
        Resizer(imageSize.dp) {
            icon(iconDescription)
        }
    }
}

/** [value] layout units of 8 dp each. */
private fun onByEightDp(value: Number = 1) = (value.toFloat() * 8).dp

@Composable
private fun VerticalSpace(height: Dp) {
    Spacer(Modifier.height(height))
}
