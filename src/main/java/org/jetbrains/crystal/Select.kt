package org.jetbrains.crystal

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Indication
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.Dp
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.animations.fastTween

private val DefaultSelectAnchorIconSize = getUnit(2)
private val DefaultSelectAnchorGap = getUnit(0.5)

/**
 * Default padding for the anchor of a select dropdown.
 */
val defaultSelectAnchorPadding = PaddingValues(
    start = getUnit(0.75),
    top = getUnit(1),
    end = getUnit(0.5),
    bottom = getUnit(1)
)

/**
 * Generic implementation for a select anchor.
 *
 * Doesn't accept a [SelectItem] because it doesn't know about its type
 * and should just display a chevron depending on the [expanded] state
 *
 * [content] should be used for the text label or anything else that isn't the chevron
 *
 */
@Composable
fun SelectAnchor(
    expanded: Boolean,
    modifier: Modifier = Modifier,
    contentModifier: Modifier = Modifier,
    contentFillsMaxWidth: Boolean = false,
    padding: PaddingValues = defaultSelectAnchorPadding,
    icon: @Composable (modifier: Modifier) -> Unit = { modifier ->
        SelectAnchorIcon(
            modifier = modifier,
            size = DefaultSelectAnchorIconSize,
            prependGap = DefaultSelectAnchorGap
        )
    },
    content: @Composable RowScope.() -> Unit
) {
    // The chevron turns from 0 to 180 degrees when the dropdown opens and back again when it
    // closes.
    val iconRotateAngle by animateFloatAsState(
        targetValue = if (expanded) 180f else 0f,
        animationSpec = fastTween(),
    )

    Row(modifier.padding(padding)) {
        // The weight gives the label all width left after the icon, keeping the chevron at the
        // end. With fill false the label may be narrower than that space.
        Row(modifier = contentModifier.weight(1f, fill = contentFillsMaxWidth), content = content)

        icon(Modifier.rotate(iconRotateAngle))
    }
}

/**
 * Default chevron that can be used for
 * the anchor of a select dropdown.
 */
@Composable
fun SelectAnchorIcon(
    modifier: Modifier = Modifier,
    size: Dp = DefaultSelectAnchorIconSize,
    prependGap: Dp = DefaultSelectAnchorGap
) {
    // The gap sits on the outer Box while the caller's modifier goes to the Icon, so a rotation
    // passed in turns only the chevron and not its padding.
    Box(modifier = Modifier.padding(start = prependGap)) {
        Icon(
            key = GenericImageKeys.chevronDown,
            contentDescription = null,
            size = size,
            modifier = modifier
        )
    }
}

/**
 * Used instead of [Dropdown] when a field can only have one single value.
 * See [SelectItem] for more details.
 *
 * See the [Dropdown] composable for more options (such as a different anchor).
 * The anchor looks the selected value up in [anchorItems], which is [items] unless the menu shows a filtered part.
 */
@Composable
fun <T> Select(items: List<ISelectItem<out T>>,
               selected: T,
               modifier: Modifier = Modifier,
               dropdownModifier: Modifier = Modifier,
               anchorModifier: Modifier = Modifier,
               maxHeight: Dp = Dp.Unspecified,
               expandedState: MutableState<Boolean> = remember { mutableStateOf(false) },
               anchorIndication: Indication? = null,
               enabled: Boolean = true,
               filterInput: (@Composable () -> Unit)? = null,
               anchorItems: List<ISelectItem<out T>> = items,
               onChange: (value: T) -> Unit) {
    val currentItems by rememberUpdatedState(newValue = anchorItems)

    val currentSelectedValue by rememberUpdatedState(newValue = selected)

    // Only SelectItem entries can match, so other ISelectItem kinds are never shown as selected.
    // With duplicate values the first match wins. With no match the anchor shows no label.
    val selectedItemState = currentItems.filterIsInstance<SelectItem<T>>()
        .firstOrNull { item -> item.value == currentSelectedValue }

    // Keyed on onChange so that a new callback from the caller replaces the remembered
    // one. Items that are not SelectItem are ignored on selection.
    val onItemSelected = remember(onChange) {
        { item: DropdownItem ->
            if (item is SelectItem<*>) {
                @Suppress("UNCHECKED_CAST")
                onChange(item.value as T)
            }
        }
    }

    Dropdown(
        items = items,
        modifier = modifier,
        dropdownModifier = dropdownModifier,
        maxHeight = maxHeight,
        onItemClick = onItemSelected,
        expandedState = expandedState,
        anchorIndication = anchorIndication,
        filterInput = filterInput,
        enabled = enabled,
        anchor = {
            SelectAnchor(
                expanded = expandedState.value,
                modifier = anchorModifier,
                padding = if (anchorIndication == null) {
                    // Without an indication the anchor is drawn with no padding at all.
                    PaddingValues()
                } else {
                    defaultSelectAnchorPadding
                }
            ) {
                selectedItemState?.content?.invoke(true)
            }
        }
    )
}
