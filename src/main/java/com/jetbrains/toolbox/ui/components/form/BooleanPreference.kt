/*
 * Renders a boolean setting as a toggle followed by a clickable label, with an optional
 * description below. The first overload accepts several alternative names for the text, value and
 * change callback. It resolves each to one value by taking the first non-null and passes the
 * result to the second overload as composable slots. The second overload resolves its own aliases
 * and folds the locked flag into enabled. It then lays out a Field whose content is a Row of
 * toggle, spacer and label.
 */
package com.jetbrains.toolbox.ui.components.form

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import com.jetbrains.app.desktop.compose.getUnit
import org.jetbrains.crystal.Toggle
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.layout.alignedByBaseline

/**
 * The first non-null wins in the order written, so value = null with checked = true yields true;
 * with none set the toggle is off, the label text is empty and a change does nothing.
 */
@Composable
fun BooleanPreference(
    text: String? = null,
    description: String? = null,
    value: Boolean? = null,
    onChange: ((Boolean) -> Unit)? = null,
    modifier: Modifier = Modifier,
    toggleModifier: Modifier = Modifier,
    paddings: PaddingValues? = getDefaultFieldPaddings(),
    // Other names the settings give the same things: the text, the line under it, the value, its change.
    title: String? = null,
    label: String? = null,
    subtitle: String? = null,
    checked: Boolean? = null,
    initialValue: Boolean? = null,
    enabled: Boolean = true,
    onValueChange: ((Boolean) -> Unit)? = null,
    onValueChanged: ((Boolean) -> Unit)? = null,
    onCheckedChange: ((Boolean) -> Unit)? = null,
    onCheckedChanged: ((Boolean) -> Unit)? = null,
    toggled: ((Boolean) -> Unit)? = null,
) = BooleanPreference(
    value = value ?: checked ?: initialValue ?: false,
    enabled = enabled,
    onChange = onChange ?: onValueChange ?: onValueChanged ?: onCheckedChange ?: onCheckedChanged ?: toggled ?: {},
    modifier = modifier,
    toggleModifier = toggleModifier,
    paddings = paddings,
    label = { textModifier -> Text(text = text ?: title ?: label.orEmpty(), modifier = textModifier) },
    description = (description ?: subtitle)?.let {{
        // This slot is built only when description or subtitle is non-null; otherwise no
        // description is passed on.
        Text(text = it)
    }}
)

@Composable
fun BooleanPreference(
    value: Boolean = false,
    // Second in order, as the settings' locked flag: a locked preference cannot be switched.
    locked: Boolean = false,
    onChange: (Boolean) -> Unit = {},
    modifier: Modifier = Modifier,
    toggleModifier: Modifier = Modifier,
    paddings: PaddingValues? = getDefaultFieldPaddings(),
    label: (@Composable (modifier: Modifier) -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null,
    enabled: Boolean = true,
    // Other names the settings give the value, the enabled flag and the change.
    checked: Boolean? = null,
    isEnabled: Boolean? = null,
    onCheckedChange: ((Boolean) -> Unit)? = null,
    toggled: ((Boolean) -> Unit)? = null,
) {
    // Here checked overrides value, the reverse of the first overload's order, and onCheckedChange
    // or toggled replaces onChange.
    @Suppress("NAME_SHADOWING") val value = checked ?: value
    // Locked always wins: isEnabled = true with locked = true gives false, which disables both the
    // toggle and the label click.
    @Suppress("NAME_SHADOWING") val enabled = (isEnabled ?: enabled) && !locked
    @Suppress("NAME_SHADOWING") val onChange = onCheckedChange ?: toggled ?: onChange
    // Remembered so the label keeps the same interaction source across recompositions.
    val interactionSource = remember { MutableInteractionSource() }

    Field(
        modifier = modifier,
        paddings = paddings,
        description = description?.let {{
            Column(
                modifier = Modifier.padding(start = getUnit(4)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                description()
            }
        }}
    ) {

        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Clicking the label toggles the value only while enabled
            val labelModifier = if (enabled) {
                // Keyed on onChange and value so the handler is rebuilt after each change and
                // always sends the negation of the current value, e.g. true sends false.
                val onClick = remember(onChange, value) { {
                    onChange(!value)
                }}
                // With indication = null the label shows no press feedback, while the hand cursor
                // marks it as clickable.
                Modifier
                    .clickable(interactionSource, indication = null, onClick = onClick)
                    .pointerHoverIcon(PointerIcon.Hand)
                    .alignByBaseline()
            } else {
                // A disabled label keeps its baseline alignment but takes no clicks.
                Modifier.alignByBaseline()
            }

            alignedByBaseline {
                // The toggle reports to the same resolved callback as the label, so both paths
                // produce identical changes.
                Toggle(
                    checked = value,
                    modifier = toggleModifier,
                    enabled = enabled,
                    onCheckedChange = onChange
                )
            }

            HSpacer(getUnit(1))

            // With no label the row holds only the toggle and the spacer.
            label?.invoke(labelModifier)
        }

    }
}
