/*
 * Draws a row of joined buttons for keyed choices and fills the button whose key equals the
 * selected value with the accent colour. The caller owns the selection. A click only reports the
 * new key through the callback, and the row changes only once the caller passes that key back.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.unit
import org.jetbrains.crystal.decorations.clickable
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * One choice of a [ToggleButtonGroup]: its [key] and the [text] on its button.
 */
data class ToggleButtonItem<T>(val key: T, val text: String)

/**
 * A row of joined buttons of which exactly one, the [selected] one, is pressed; choosing another
 * calls [onSelectedChange] with its key.
 */
@Composable
fun <T> ToggleButtonGroup(
    items: List<ToggleButtonItem<T>>,
    selected: T,
    onSelectedChange: (T) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val shape = RoundedCornerShape(0.5.unit)
    /**
     * Clipping before the border keeps the button backgrounds and the outline inside the same
     * rounded shape. selectableGroup marks the buttons as one radio group.
     */
    Row(
        modifier
            .selectableGroup()
            .clip(shape)
            .border(1.dp, CrystalPalette.General.primaryBorder.current, shape)
    ) {
        items.forEach { item ->
            val isSelected = item.key == selected
            // The selected button's click is disabled, so pressing it again never fires the
            // callback. Keys are compared with ==, so two items that share the selected key would
            // both show as pressed.
            Box(
                Modifier
                    .background(if (isSelected) CrystalPalette.Blues.primaryAccent.current else CrystalPalette.General.secondaryBackground.current)
                    .clickable(enabled = enabled && !isSelected, role = Role.RadioButton) { onSelectedChange(item.key) }
                    .padding(horizontal = 1.5.unit, vertical = 0.5.unit)
            ) {
                Text(
                    item.text,
                    color = if (isSelected) CrystalPalette.Grays.white93 else CrystalPalette.General.primaryText.current,
                )
            }
        }
    }
}
