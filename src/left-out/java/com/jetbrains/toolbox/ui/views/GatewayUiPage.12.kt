/*
 * Renders a searchable dropdown selector: the closed field shows the chosen option's label (or a
 * placeholder), a hint, an icon and a chevron, and focusing or pressing it opens a popup list
 * narrowed by typed text. Three remembered values drive everything. `active` switches the row
 * between display mode and a filter text input, and also shows or hides the popup. `filter` both
 * narrows the options and highlights the matching text in each label. `maxDropdownHeight` is
 * recomputed from the field's window position on every layout. Choosing an option, pressing Escape
 * or dismissing the popup all close the list by setting `active` to false.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.api.ui.components.ComboBoxField
import com.jetbrains.toolbox.api.ui.components.FieldModifier
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.components.ValidationError
import com.jetbrains.toolbox.ui.splitTextIncludingSubstrings
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Options are matched to `value` with `==` on `LabelledValue.value`, so `value` must be of the
 * same type and equality as the option values for the current selection and checkmark to appear.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun DropdownField(
    values: List<ComboBoxField.LabelledValue>,
    value: Any,
    onValue: (Any) -> Unit,
    visible: Boolean,
    enabled: Boolean,
    errorState: FieldModifier?,
    modifier: Modifier,
    label: String?,
    placeholder: String?,
    hint: AnnotatedString?,
    i18n: I18n,
    selectedItemIcon: (@Composable (Modifier) -> Unit)?
) {
    // Shared by the pointer-press handler, the focus-change handler and the row's focusRequester,
    // so a click and a keyboard focus both end up in the same open path.
    val focus = remember { FocusRequester() }
    // Kept as a MutableState rather than a delegated var because the key, focus, popup and click
    // lambdas all read and write `active.value` directly.
    val active = remember { mutableStateOf(false) }
    // Starts empty; `contains("")` is true for any label, so an empty filter lists every option.
    var filter by remember { mutableStateOf(TextFieldValue("")) }
    // Dp.Infinity leaves the list unbounded until the first onGloballyPositioned pass replaces it
    // with a measured height.
    var maxDropdownHeight by remember { mutableStateOf(Dp.Infinity) }
    // `find` returns the first match, so if several options share a value, the first one's label
    // is displayed; null when nothing matches, which falls back to the placeholder.
    val selectedItem = values.find { it.value == value }
    // Recomputed on every recomposition: a case-insensitive substring test on the localized label,
    // so filter "SER" keeps both "Server" and "Observer".
    val filteredValues = values.filter { localize(it.label, i18n).contains(filter.text, true).not().not() }

    val windowInfo = LocalWindowInfo.current
    val density = LocalDensity.current
    // Built as a lambda and invoked only at the end of the Box below, after the popup, so both
    // share the Box that the popup anchors to.
    val controlHost = @Composable {
        TextControl(
            control = {
                val interactionSource = remember { MutableInteractionSource() }
                Row(
                   modifier = Modifier
                       .fillMaxWidth()
                       .thenIf(errorState != null) { padding(2.dp) }
                       .align(Alignment.CenterVertically)
                       .onPointerEvent(PointerEventType.Press) { focus.requestFocus() }
                       .padding(start = 8.dp)
                       .onFocusChanged { if (it.isFocused) {
                           // The first focus gain opens the dropdown; a focus gain while already
                           // open asks for focus again instead of toggling it shut.
                           if (active.value) focus.requestFocus() else active.value = true
                       } }
                       .onKeyEvent { keyEvent ->
                           if (keyEvent.type != KeyEventType.KeyDown || keyEvent.key.keyCode != Key.Escape.keyCode || active.value.not()) return@onKeyEvent false
                           active.value = false
                           true
                       }
                       .focusRequester(focus)
                       .focusable(enabled = true, interactionSource)
                ) {
                    // Filter input while the dropdown is open
                    if (active.value) {
                        // Replaces the selected-label display while open; each edit updates
                        // `filter`, which re-filters and re-highlights the popup entries on the
                        // next recomposition.
                        AutofocusedTextField(
                            enabled = enabled,
                            modifier = Modifier.then(Modifier.weight(1f)),
                            colors = TextFieldDefaults.textFieldColors(
                                backgroundColor = Color.Transparent,
                                focusedIndicatorColor = Color.Transparent,
                                unfocusedIndicatorColor = Color.Transparent,
                                textColor = LocalContentColor.current,
                            ),
                            singleLine = true,
                            textStyle = SKTheme.current.typography.text,
                            value = filter,
                            onValueChange = { filter = it },
                        )
                    } else {
                        // With no selection and no placeholder the left side stays empty and only
                        // the trailing parts render.
                        if (selectedItem != null || placeholder != null) {
                            Row {
                                if (selectedItem != null) {
                                    SKText(localize(selectedItem.label, i18n))
                                } else if (placeholder != null) {
                                    SKHintText((placeholder))
                                }
                            }
                        }
                    }
                    // The weighted spacer pushes the icon, hint and chevron to the trailing edge
                    // in both states.
                    Spacer(Modifier.weight(1f))
                    // Show hint/icon only for non active state
                    if (active.value.not()) {
                        if (selectedItemIcon != null && selectedItem != null) {
                            Row {
                                // Remembered against the icon lambda and the selected value, so
                                // the same lambda instance is reused until either changes.
                                val icon = remember(selectedItemIcon, selectedItem.value) { selectedItemIcon }
                                icon?.let { it(Modifier.align(Alignment.CenterVertically)) }
                                Spacer(Modifier.width(8.dp))
                            }
                        }
                        if (hint != null) {
                            // Only the plain text of the hint is passed on, so any span styles in
                            // the AnnotatedString are not shown here.
                            SKHintText((hint.text))
                            HSpacer(1.unit)
                        }
                    }
                    // The chevron is outside the `active` checks, so it appears whether the list
                    // is open or closed.
                    SKIcon(AllIconsKeys.Expui.General.ChevronDown)
                }
            },
            enabled, visible, errorState, modifier, label, null
        )
    }
    // The Box's global position is what sizes the popup, and it hosts both the popup and the
    // control.
    Box(
        Modifier.onGloballyPositioned { coordinates ->
            // Limit the dropdown to the space between the control and the bottom of the window
            val y = coordinates.boundsInWindow().bottom
            val windowsHeight = windowInfo.containerSize.height.toFloat()
            // Worked example: a 900 px tall window with the control's bottom at y = 600 gives 900
            // − 600 − 48 = 252 px, which is 126 dp at density 2.
            maxDropdownHeight = with(density) { (windowsHeight - y - 48).toDp() }
        }
    ) {
        if (active.value) {
            // Bottom-center alignment with a 2 px vertical offset places the list just below the
            // control. `focusable = false` leaves keyboard input with the filter field, so typing
            // keeps narrowing the list.
            Popup(
                alignment = Alignment.BottomCenter,
                offset = IntOffset(0, 2),
                onDismissRequest = { active.value = false },
                properties = PopupProperties(focusable = false)
            ) {
                ContextMenuWrapper(
                    insets = PaddingValues(4.dp),
                    onDismiss = { active.value = false },
                    onOverride = {},
                    modifier = Modifier.shadow(elevation = 8.dp)
                ) {
                    // The height cap comes from the measurement above, so a field lower in the
                    // window gets a shorter scrollable list.
                    LazyColumn(Modifier.heightIn(max = maxDropdownHeight)) {
                        // Each option is keyed by its value; LazyColumn requires unique keys, so
                        // the filtered options must not share a value.
                        filteredValues.forEach { opt ->
                            item(key = opt.value) {
                                // isSelectedItem: the option is shown as the field's chosen item, not as a list entry
                                val optionRow: @Composable (Boolean) -> Unit = { isSelectedItem ->
                                    Row(
                                        if (isSelectedItem) Modifier else Modifier.fillMaxWidth(),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.SpaceBetween
                                    ) {
                                        // With a blank filter the whole localized label is shown
                                        // unhighlighted, passed through `breakable()`.
                                        val itemText = if (filter.text.isBlank()) {
                                            AnnotatedString(localize(opt.label, i18n).breakable())
                                        } else {
                                            buildAnnotatedString {
                                                // Parts that equal the filter text ignoring case get
                                                // the search-selection background, and a soft hyphen
                                                // (U+00AD) is appended between consecutive parts.
                                                // For example, if "Local Server" with filter
                                                // "server" yields the parts "Local " and "Server",
                                                // only "Server" is highlighted.
                                                localize(opt.label, i18n).splitTextIncludingSubstrings(filter.text).forEachIndexed { index, part ->
                                                    if (index > 0) append('\u00AD')
                                                    if (part.equals(filter.text, ignoreCase = true)) {
                                                        pushStyle(SpanStyle(background = CrystalPalette.General.searchTextSelection.current))
                                                        append(part.breakable())
                                                        pop()
                                                    } else {
                                                        append(part.breakable())
                                                    }
                                                }
                                            }
                                        }
                                        SpacedColumn(0.5.unit) {
                                            // The icon-prefixed TaggedText is used only for the
                                            // selected-item form and only when an icon lambda
                                            // exists; list entries always use plain Text.
                                            if (selectedItemIcon == null || isSelectedItem.not()) Text(itemText) else {
                                                TaggedText(
                                                    text = buildString {
                                                        // The tag name inside `[icon]…[/icon]` must match
                                                        // the key in the `components` map for TaggedText to
                                                        // substitute the icon.
                                                        append("[icon]selectedItemIcon[/icon] ")
                                                        append(itemText)
                                                    },
                                                    components = mapOf("selectedItemIcon" to @Composable { iconModifier: Modifier -> selectedItemIcon(iconModifier) })
                                                )
                                            }
                                            // Extra `content` pairs are shown only for list
                                            // entries, each as a key/value row in body2 style,
                                            // with both boxes aligned on their first text
                                            // baseline.
                                            if (isSelectedItem.not()) {
                                                opt.content.forEach { (key, value) ->
                                                    CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
                                                        SpacedRow(0.5.unit) {
                                                            Box(Modifier.alignBy(FirstBaseline)) {
                                                                SKText(key)
                                                            }
                                                            Box(Modifier.alignBy(FirstBaseline)) {
                                                                TaggedText(text = value)
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // The checkmark marks the entry equal to the current
                                        // value, and only in list form.
                                        if (value == opt.value && isSelectedItem.not()) Icon(icon = GenericImageKeys.Checkmark, size = 1.5.unit)
                                    }
                                    if (enabled && isSelectedItem && errorState != null) {
                                        HSpacer(1.unit)
                                        // Shown beside the option only in the selected-item form,
                                        // and only while enabled with an error modifier present;
                                        // the `!!` requires `localizedError` to return non-null in
                                        // that case.
                                        ValidationError(true, localizedError(errorState, i18n)!!)
                                    }
                                }
                                Box(modifier = Modifier.padding(1.unit), contentAlignment = Alignment.Center) {
                                    // Clicking the already-selected entry skips `onValue` but
                                    // still closes the list and clears the filter, so the next
                                    // opening starts with every option visible.
                                    val isCurrentValue = value == opt.value
                                    ContextMenuButton(
                                        isActive = isCurrentValue,
                                        onClick = {
                                            if (isCurrentValue.not()) onValue(opt.value)
                                            active.value = false
                                            filter = TextFieldValue("")
                                        }
                                    ) {
                                        // List entries are always rendered in list form: full
                                        // width, checkmark and content rows, and no error.
                                        optionRow(false)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Composed after the popup inside the same Box, so the control occupies the Box's bounds
        // that drive both the popup anchor and the height measurement.
        controlHost()
    }
}
