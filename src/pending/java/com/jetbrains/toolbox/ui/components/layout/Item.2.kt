package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.getUnit
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

/**
 * Start and end are zero, so by default no horizontal inset is added and a preAction is given a
 * zero-size slot.
 */
private val DefaultItemContentPadding = PaddingValues(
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
    title: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = DefaultItemContentPadding,
    animateContentSize: Boolean = false,
    icon: (@Composable (Dp) -> Unit)? = null,
    preAction: (@Composable BoxScope.(Dp) -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null,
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

                // With both title and action weighted 1f without fill, each is capped at half of
                // the remaining width, and neither is stretched. A long title can therefore wrap
                // or clip even when the action is narrow.
                Box(
                    modifier = Modifier.weight(1f, fill = false),
                    propagateMinConstraints = false,
                ) {
                    ProvideTextStyle(MaterialTheme.typography.h4) {
                        title()
                    }
                }

                action?.let {
                    Box(
                        modifier = Modifier.weight(1f, fill = false),
                        propagateMinConstraints = false,
                        contentAlignment = Alignment.CenterEnd,
                    ) {
                        it()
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
    contentPadding: PaddingValues = DefaultItemContentPadding,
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
            CrystalText(
                text = title,
                style = TitleTextStyle(CrystalPalette.General.primaryText),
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
