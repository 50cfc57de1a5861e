/*
 * Builds Compose dropdowns from an anchor that opens a Material DropdownMenu popup holding either
 * a list of items or any content. Dropdown wraps DropdownContainer: it wraps the anchor in a Box
 * carrying the dropdownAnchor modifier and fills the popup with DropdownContent. DropdownContainer
 * owns the expanded state. An anchor click sets it and calls onOpen. Outside dismissal, the close
 * key handler or the content's close callback all go through one function that clears it and calls
 * onClose. ScrollableDropdownContent caps the popup height when maxHeight is specified and adds a
 * scrollbar that shows only while the pointer hovers. All colours, paddings and radii come from
 * LocalMenuStyle.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.Indication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalElevationOverlay
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import com.jetbrains.app.desktop.compose.unit
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.layout.VerticalScrollbar
import org.jetbrains.crystal.layout.defaultScrollbarPadding
import org.jetbrains.crystal.theme.LocalMenuStyle
import org.jetbrains.crystal.theme.WithContentColor

val DropdownMenuVerticalPadding: Dp = 8.dp
val DropdownMenuInset = 48.dp

/**
 * Draws one item row. Clicks fire only when the item is both enabled and clickable, but the hand
 * cursor depends on clickable alone. Width fills the popup within 160 to 350 dp.
 */
@Composable
private fun ItemContent(item: DropdownItem, onClick: () -> Unit) {
    val style = LocalMenuStyle.current
    val contentStyle = Modifier
        .semantics(true) {
            role = Role.Button
            if (!item.enabled) {
                disabled()
            }
            item.accessibleContent?.let { text = AnnotatedString(it) }
        }
        .let { modifier ->
            item.testTag?.let {
                modifier.testTag(it)
            } ?: modifier
        }
        .clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = rememberDefaultIndication(
                radius = style.cornerRadius,
                color = if (item.unsafe) {
                    // Items flagged unsafe get their own ripple colour as well as their own
                    // content colour below.
                    style.unsafeIndicationColor
                } else {
                    style.indicationColor
                }
            ),
            enabled = item.enabled && item.clickable,
            onClick = onClick
        )
        .fillMaxWidth()
        .sizeIn(minWidth = 160.dp, minHeight = 4.unit, maxWidth = 350.dp)
        .cursor(PointerIcon.Hand, item.clickable)
        .padding(style.itemPaddingValues)
    Row(
        modifier = contentStyle,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clickable wins over readOnly. A clickable readOnly item gets 1f, a non-clickable
        // readOnly item gets 0.74f, and any other non-clickable item gets 0.5f.
        val alpha = when {
            item.clickable -> 1f
            item.readOnly  -> 0.74f
            else           -> 0.5f
        }

        val contentColor = if (item.unsafe) {
            style.unsafeContentColor.current
        } else {
            LocalContentColor.current
        }

        // These locals reach item.content, so the item's own text and icons pick up this alpha,
        // body1 style and colour without setting them.
        CompositionLocalProvider(
            LocalContentAlpha provides alpha,
            LocalTextStyle provides MaterialTheme.typography.body1,
            LocalContentColor provides contentColor
        ) {
            item.content(false)
        }
    }
}

/**
 * Wraps the row in a TooltipArea only when the item is enabled and has a tooltip, so a disabled
 * item never shows its tooltip.
 */
@Composable
fun Item(item: DropdownItem, onClick: () -> Unit) {
    if (item.enabled && item.tooltip != null) {
        TooltipArea(
            text = item.tooltip!!,
            content = { ItemContent(item, onClick) }
        )
    } else {
        ItemContent(item, onClick)
    }
}

@Composable
private fun SeparatorItem() {
    val style = LocalMenuStyle.current
    Divider(
        modifier = Modifier.padding(style.separatorPadding),
        color = style.separatorColor.current
    )
}

/**
 * Emits the items in list order. Separator instances become dividers; every other item becomes a
 * row.
 */
@Composable
fun DropdownContent(
    items: List<DropdownItem>,
    onItemClick: (DropdownItem) -> Unit
) {
    items.map { item ->
        when (item) {
            is Separator -> SeparatorItem()
            else         -> Item(item) {
                // ItemContent already disables the click for non-clickable items; this check also
                // keeps onItemClick from firing for them.
                if (item.clickable) {
                    onItemClick(item)
                }
            }
        }
    }
}

/**
 * Hosts popup content with an optional height cap. With an unspecified maxHeight, the column is
 * neither capped nor scrolled and no scrollbar is emitted.
 */
@Composable
fun ScrollableDropdownContent(
    maxHeight: Dp,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    val scrollerState = rememberScrollState()
    val scrollBarAdapter = rememberScrollbarAdapter(scrollerState)
    // Hover state is tracked only on the capped layout and drives whether the scrollbar is
    // visible.
    var isHoveredInternal by remember {
        mutableStateOf(false)
    }

    val hoverModifier =
        if (maxHeight.isSpecified) {
            // requiredHeightIn caps the whole layout at maxHeight, so taller content is clipped to
            // that height and reached by scrolling.
            Modifier
                .requiredHeightIn(max = maxHeight)
                .hoverable(
                    onEnter = { isHoveredInternal = true },
                    onExit = { isHoveredInternal = false }
                )
        } else {
            Modifier
        }

    // Keyed on maxHeight because the policy reads it to decide whether a second measurable exists.
    // Index 0 is the Column and index 1 the scrollbar, matching the emit order in the Layout
    // content.
    val measurePolicy = remember(maxHeight) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints
            ): MeasureResult {
                // The content gets the incoming constraints, so its height is already bounded by
                // the cap from the hover modifier.
                val contentPlaceable = measurables[0].measure(constraints)
                val scrollBarPlaceable = if (maxHeight.isSpecified) {
                    // The scrollbar gets a fixed height equal to the content's measured height, so
                    // its track spans exactly the visible area. For example, 300 dp of items under
                    // a 200 dp cap gives a 200 dp track.
                    measurables[1].measure(Constraints.fixedHeight(contentPlaceable.height))
                } else {
                    null
                }

                // The scrollbar is laid over the right edge of the content
                return layout(contentPlaceable.width, contentPlaceable.height) {
                    contentPlaceable.place(0, 0)
                    // zIndex 1 draws the scrollbar above the content. x uses the incoming max
                    // width rather than the content width.
                    scrollBarPlaceable?.place(
                        x = constraints.maxWidth - scrollBarPlaceable.width,
                        y = 0,
                        zIndex = 1f
                    )
                }
            }
        }
    }

    Layout(
        content = {
            val layoutDirection = LocalLayoutDirection.current
            Column(
                modifier = if (maxHeight.isSpecified) {
                    // Scrolling is attached only when capped; scrollerState is shared with the
                    // scrollbar adapter so both track the same offset.
                    modifier
                        .fillMaxWidth()
                        .verticalScroll(scrollerState)
                } else {
                    modifier
                        .fillMaxWidth()
                }
            ) {
                content()
            }

            if (maxHeight.isSpecified) {
                // Keeps the default start and end scrollbar insets, resolved for the current
                // layout direction, and drops top and bottom so the bar runs the full height.
                VerticalScrollbar(
                    adapter = scrollBarAdapter,
                    modifier = Modifier.height(maxHeight),
                    isVisible = isHoveredInternal,
                    adaptionDuration = 0.4f,
                    padding = PaddingValues(
                        start = defaultScrollbarPadding.calculateStartPadding(layoutDirection),
                        top = 0.dp,
                        end = defaultScrollbarPadding.calculateEndPadding(layoutDirection),
                        bottom = 0.dp,
                    ),
                )
            }
        },
        modifier = hoverModifier,
        measurePolicy = measurePolicy
    )
}

/** What the anchor of a [DropdownContainer] is given: the modifier that opens the dropdown on a click. */
interface DropdownAnchorScope {
    /**
     * Decorates the anchor so a click opens the dropdown; the implementation lives in
     * DropdownContainer.
     */
    fun Modifier.dropdownAnchor(): Modifier
}

/**
 * Lets callers pass a modifier as an argument instead of chaining from a Modifier receiver; it
 * delegates to the member extension.
 */
@JvmName("dropdownAnchorOf")
fun DropdownAnchorScope.dropdownAnchor(modifier: Modifier): Modifier = modifier.dropdownAnchor()

/**
 * List-based dropdown. The anchor is centred in a Box that carries the opening click, and item
 * clicks are routed through the container's close function.
 */
@Composable
fun Dropdown(
    items: List<DropdownItem>,
    modifier: Modifier = Modifier,
    dropdownModifier: Modifier = Modifier,
    maxHeight: Dp = Dp.Unspecified,
    onOpen: () -> Unit = {},
    onClose: () -> Unit = {},
    onItemClick: (DropdownItem) -> Unit = {},
    enabled: Boolean = true,
    offset: DpOffset = DpOffset(0.dp, 0.unit),
    expandedState: MutableState<Boolean> = remember { mutableStateOf(false) },
    anchorIndication: Indication? = rememberDefaultIndication(),
    filterInput: @Composable (() -> Unit)? = null,
    anchor: @Composable () -> Unit
) {
    DropdownContainer(
        modifier, dropdownModifier, maxHeight, onOpen, onClose, enabled, offset, expandedState, anchorIndication,
        filterInput,
        anchor = { Box(Modifier.dropdownAnchor(), contentAlignment = Alignment.Center) { anchor() } },
    ) { closeDropdown ->
        DropdownContent(items) {
            // Closing comes first, so onClose runs before onItemClick for the chosen item.
            closeDropdown()
            onItemClick(it)
        }
    }
}

/**
 * A dropdown whose popup shows any [content]; the [anchor] opens it through [DropdownAnchorScope.dropdownAnchor],
 * and [content] closes it through the function it is given.
 */
@Composable
fun DropdownContainer(
    modifier: Modifier = Modifier,
    dropdownModifier: Modifier = Modifier,
    maxHeight: Dp = Dp.Unspecified,
    onOpen: () -> Unit = {},
    onClose: () -> Unit = {},
    enabled: Boolean = true,
    offset: DpOffset = DpOffset(0.dp, 0.unit),
    expandedState: MutableState<Boolean> = remember { mutableStateOf(false) },
    anchorIndication: Indication? = rememberDefaultIndication(),
    filterInput: @Composable (() -> Unit)? = null,
    anchor: @Composable DropdownAnchorScope.() -> Unit,
    content: @Composable (closeDropdown: () -> Unit) -> Unit,
) {
    val style = LocalMenuStyle.current
    // Remembered so the anchor's press and hover state survives recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    // Read once per composition. The anchor's enabled flag uses this snapshot, and reading .value
    // makes the container recompose when the state changes.
    val expanded = expandedState.value
    // The single close path, shared by DropdownMenu dismissal, the close key handler and the
    // content callback, so onClose fires on every close.
    fun onDismissRequest() {
        expandedState.value = false
        onClose()
    }
    // Rebuilt each composition so it captures the current enabled and expanded values. Because
    // clicks are disabled while expanded, onClick runs only from the closed state: it sets true
    // and calls onOpen.
    val anchorScope = object : DropdownAnchorScope {
        override fun Modifier.dropdownAnchor(): Modifier = this
            .clickable(
                interactionSource = interactionSource,
                indication = anchorIndication,
                enabled = enabled && !expanded,
                onClickLabel = null,
                role = Role.Button,
                onClick = {
                    expandedState.value = !expandedState.value
                    if (expandedState.value) onOpen() else onClose()
                }
            )
            .cursor(PointerIcon.Hand, enabled)
    }
    // onPreviewKeyEvent lets DropdownKeyHandler see key events before the anchor's children do.
    Box(
        modifier.onPreviewKeyEvent(DropdownKeyHandler),
        contentAlignment = Alignment.Center
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // A disabled anchor is dimmed to 0.5 alpha; an enabled one keeps the inherited alpha.
            val alpha = if (enabled) LocalContentAlpha.current else 0.5f
            CompositionLocalProvider(LocalContentAlpha provides alpha) { anchorScope.anchor() }
        }
        WithContentColor(style.contentColor, LocalElevationOverlay provides DropdownElevationOverlay) {
            val shape = RoundedCornerShape(style.cornerRadius)
            // Border and background use the same rounded shape, so the outline follows the popup's
            // corners.
            DropdownMenu(
                expanded = expandedState.value,
                onDismissRequest = ::onDismissRequest,
                modifier = dropdownModifier.border(1.dp, style.borderColor.current, shape).background(
                    style.backgroundColor.current,
                    shape
                ),
                offset = offset
            ) {
                // The filter input sits above the scroll area, so the height cap and scrolling do
                // not apply to it.
                filterInput?.invoke()

                // The close key handler sits on the padded content inside the popup and closes
                // through the same path as outside dismissal.
                ScrollableDropdownContent(
                    maxHeight = maxHeight,
                    modifier = Modifier.padding(style.paddingValues).onPreviewKeyEvent(
                        DropdownCloseKeyHandler(onDismissRequest = ::onDismissRequest)
                    )
                ) {
                    content(::onDismissRequest)
                }
            }
        }
    }
}
