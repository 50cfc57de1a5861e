/*
 * Draws a row of small round step markers for a multi-step wizard, and supplies spacing constants
 * and ready-made content lambdas. WizardPager lays out count markers with WizardPagerStep. It
 * either fills every step up to the selected one (gradual) or highlights only the selected step
 * and lets the others be clicked. Each marker animates its fill between an accent color and a
 * border color whenever its selection changes.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon

import com.jetbrains.app.desktop.compose.unit

import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.theme.CrystalPalette
import androidx.compose.animation.AnimatedVisibilityScope
import org.jetbrains.crystal.layout.VSpacer

private val DefaultWizardTopPadding = 3.unit
private val DefaultWizardBottomPadding = 4.unit
private val DefaultWizardHorizontalPadding = 5.unit
/**
 * Internal, and also sets the height that wizardNavigatorSpacer reserves.
 */
internal val DefaultWizardNavigatorHeight = 3.unit

@Composable
fun WizardPager(
    selectedIndex: Int,
    count: Int,
    gradual: Boolean = true,
    onClick: ((Int) -> Unit)? = null
) {
    SpacedRow(1.unit) {
        repeat(count) {
            if (gradual) {
                // With selectedIndex 2 and count 5, markers 0, 1 and 2 are filled and markers 3
                // and 4 are not; no click handling is attached.
                WizardPagerStep(selected = it <= selectedIndex)
            } else {
                // Only in this mode do unselected markers show a hand cursor and take clicks, with
                // no ripple because indication is null.
                WizardPagerStep(
                    it == selectedIndex,
                    modifier = Modifier
                        .pointerHoverIcon(if (it == selectedIndex) PointerIcon.Default else PointerIcon.Hand)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = remember(it, selectedIndex, onClick) {
                                {
                                    // Clicking the step that is already selected, or any step when
                                    // onClick is null, does nothing.
                                    if (it != selectedIndex && onClick != null) {
                                        onClick(it)
                                    }
                                }
                            }
                        )
                )
            }
        }
    }
}

@Composable
fun WizardPagerStep(
    selected: Boolean,
    modifier: Modifier = Modifier,
    circleModifier: Modifier = Modifier
) {
    val baseColor = if (selected) {
        CrystalPalette.Blues.primaryAccent.current
    } else {
        CrystalPalette.General.secondaryBorder.current
    }

    // The new color is reached through defaultTween(250) instead of switching at once.
    val color by animateColorAsState(baseColor, defaultTween(250))

    // A 1 unit box centers a 0.75 unit surface, and CornerSize(50) rounds it into a circle.
    Box(modifier.size(1.unit), contentAlignment = Alignment.Center) {
        Surface(
            modifier = circleModifier.size(0.75.unit),
            shape = MaterialTheme.shapes.small.copy(
                CornerSize(50)
            ),
            color = color
        ) { }
    }
}

/**
 * Reserves DefaultWizardNavigatorHeight of vertical space inside an AnimatedVisibilityScope.
 */
@JvmField
val wizardNavigatorSpacer: @Composable AnimatedVisibilityScope.() -> Unit =  @Composable {
        VSpacer(DefaultWizardNavigatorHeight)
    }

/**
 * Renders nothing, for slots that need some composable content.
 */
@JvmField
val emptyWizardContent: @Composable () -> Unit =  @Composable {
}
