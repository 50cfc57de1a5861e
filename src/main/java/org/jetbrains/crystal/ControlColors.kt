/*
 * Maps a control's enabled and toggle state to colors for Material check boxes and switches. Each
 * override picks one constructor color per state with a when or if chain and wraps it in
 * rememberUpdatedState. The returned State therefore follows the chosen color across
 * recompositions. Both classes are @Immutable and hold only the colors given at construction.
 */
package org.jetbrains.crystal

import androidx.compose.material.CheckboxColors
import androidx.compose.material.SwitchColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.state.ToggleableState

/**
 * Check box colors: an enabled box is filled with the checked color when ticked and outlined with
 * the unchecked box color when not; disabled boxes use the disabled colors.
 */
@Immutable
class DefaultCheckboxColors(
    private val checkedCheckmarkColor: Color,
    private val uncheckedCheckmarkColor: Color,
    private val checkmarkColor: Color,
    private val uncheckedBoxColor: Color,
    private val disabledUncheckedBoxColor: Color,
    private val disabledIndeterminateBoxColor: Color,
    private val checkedBoxColor: Color,
    private val disabledCheckedBoxColor: Color,
    private val disabledIndeterminateCheckmarkColor: Color,
    private val disabledUncheckedCheckmarkColor: Color,
) : CheckboxColors {
    /**
     * Off hides the check mark whatever the enabled state. On and Indeterminate both use
     * checkmarkColor.
     */
    @Composable
    override fun checkmarkColor(state: ToggleableState): State<Color> =
        rememberUpdatedState(if (state == ToggleableState.Off) Color.Transparent else checkmarkColor)

    @Composable
    override fun boxColor(enabled: Boolean, state: ToggleableState): State<Color> = rememberUpdatedState(
        when {
            // Enabled boxes use one fill for On and Indeterminate alike, and no fill when Off.
            enabled -> if (state == ToggleableState.Off) Color.Transparent else checkedCheckmarkColor
            state == ToggleableState.On -> disabledCheckedBoxColor
            state == ToggleableState.Indeterminate -> disabledIndeterminateBoxColor
            else -> disabledUncheckedBoxColor
        }
    )

    @Composable
    override fun borderColor(enabled: Boolean, state: ToggleableState): State<Color> = rememberUpdatedState(
        when {
            // A ticked or indeterminate box gets a border that matches its fill when enabled. An
            // enabled Indeterminate box thus uses checkedCheckmarkColor for both fill and border.
            state != ToggleableState.Off -> if (enabled) checkedCheckmarkColor else checkedBoxColor
            // An Off box gets the unchecked box color when enabled, and
            // disabledIndeterminateCheckmarkColor otherwise.
            enabled -> uncheckedBoxColor
            else -> disabledIndeterminateCheckmarkColor
        }
    )
}

/**
 * Switch colors by state; disabled switches use the disabled pair of their position.
 */
@Immutable
class DefaultSwitchColors(
    private val checkedThumbColor: Color,
    private val checkedTrackColor: Color,
    private val uncheckedThumbColor: Color,
    private val uncheckedTrackColor: Color,
    private val disabledCheckedThumbColor: Color,
    private val disabledCheckedTrackColor: Color,
    private val disabledUncheckedThumbColor: Color,
    private val disabledUncheckedTrackColor: Color,
) : SwitchColors {
    /**
     * Four cases, one color each: for example, enabled and checked gives checkedThumbColor, and
     * disabled and unchecked gives disabledUncheckedThumbColor.
     */
    @Composable
    override fun thumbColor(enabled: Boolean, checked: Boolean): State<Color> = rememberUpdatedState(
        if (enabled) {
            if (checked) checkedThumbColor else uncheckedThumbColor
        } else {
            if (checked) disabledCheckedThumbColor else disabledUncheckedThumbColor
        }
    )

    /**
     * The track follows the same four-way choice as the thumb.
     */
    @Composable
    override fun trackColor(enabled: Boolean, checked: Boolean): State<Color> = rememberUpdatedState(
        if (enabled) {
            if (checked) checkedTrackColor else uncheckedTrackColor
        } else {
            if (checked) disabledCheckedTrackColor else disabledUncheckedTrackColor
        }
    )
}
