package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.DropdownMenu
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.components.ComboBoxField
import com.jetbrains.toolbox.api.ui.components.FieldModifier
import com.jetbrains.toolbox.api.ui.components.ValidationErrorField
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.localI18n
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.tinylog.kotlin.Logger

/**
 * Read-only combo box: tapping the field or its arrow opens a menu of options, optionally narrowed
 * by a filter text field. Picking an item passes its value to setValue.
 */
@Composable
fun <T> DropdownField(
  labelText: LocalizableString,
  selectedItemIcon: (@Composable (Modifier) -> Unit)?,
  options: List<ComboBoxField.LabelledValue<out T>>,
  filterOptions: ComboBoxField.FilterOptions? = null,
  fieldModifiers: List<FieldModifier>,
  value: T,
  setValue: (T) -> Unit,
) {
  val windowInfo = LocalWindowInfo.current
  val density = LocalDensity.current
  val i18n = localI18n.current

  // False when the current value matches no option. This only drives the warning at the end;
  // rendering continues either way.
  val allowRenderSelect = options.any { it.value == value }

  val focusRequester = remember { FocusRequester() }
  val maxDropdownHeight = remember { mutableStateOf(0.dp) }
  val expanded = remember { mutableStateOf(false) }
  val filter = remember { mutableStateOf(TextFieldValue("")) }
  // Case-insensitive substring match on the localized label. An empty filter keeps every option.
  // The list is recomputed on each recomposition.
  val filteredItems = options.filter {
    localize(it.label, i18n).contains(filter.value.text, ignoreCase = true)
  }

  // Only the first error modifier is shown. Any Disabled modifier disables the whole field.
  val errorState = fieldModifiers.firstOrNull { it.isError() }
  val enabled = fieldModifiers.filterIsInstance<FieldModifier.Disabled>().isEmpty()
  FlowRow(horizontalArrangement = Arrangement.spacedBy(1.unit),
          content = {
            val textFieldModifier = Modifier
              .fillMaxWidth()
              .pointerInput(Unit) {
                // Press opens the menu. Release is consumed, so handlers that check consumption
                // ignore that tap.
                awaitPointerEventScope {
                  while (true) {
                    val event = awaitPointerEvent()
                    when (event.type) {
                      PointerEventType.Press -> expanded.value = true
                      PointerEventType.Release -> event.changes.forEach(PointerInputChange::consume)
                    }
                  }
                }
              }
            val textFieldModifierArrow = Modifier
              .fillMaxWidth()
              .pointerInput(Unit) {
                // Same handling for the arrow icon, so tapping the chevron also opens the menu.
                awaitPointerEventScope {
                  while (true) {
                    val event = awaitPointerEvent()
                    when (event.type) {
                      PointerEventType.Press -> expanded.value = true
                      PointerEventType.Release -> event.changes.forEach(PointerInputChange::consume)
                    }
                  }
                }
              }.padding(end = 6.unit)
            val maxMenuWidth = fieldModifiers.mapNotNull { modifier ->
              if (modifier is FieldModifier.MaxMenuWidth) modifier.width
              else null
            }.minOrNull() ?: with(density) { Int.MAX_VALUE.toDp() }

            MinimumValidationFlowRowItem(errorState = errorState) {
              TextFieldWithErrorByState(
                label = { Text(localize(labelText, i18n)) },
                value = value?.let { value -> filteredItems.firstOrNull { it.value == value } }?.let {
                  if (enabled) {
                    TextFieldValue(localize(it.label, i18n))
                  } else null
                } ?: TextFieldValue(),
                onValueChange = {},
                modifier = if (enabled) textFieldModifier else Modifier,
                enabled = enabled,
                failed = errorState != null,
                failedErrorMessage = errorState?.message ?: "",
                isError = errorState?.isError() ?: false,
                fieldSize = FieldSize.Default,
                fontStyleSettings = FontStyleSettings.TextStyle,
                maxWidth = maxMenuWidth,
                leadingIcon = selectedItemIcon,
                maxMenuHeight = if (selectedItemIcon == null) maxDropdownHeight.value - 26.unit else maxDropdownHeight.value - 26.unit - 8.unit,
                trailingIcon = {
                  WithContentColor(CrystalPalette.surface.onSurface) {
                    Icon(
                      key = if (expanded.value) AllIconsKeys.General.ChevronUp else AllIconsKeys.General.ChevronDown,
                      contentDescription = null,
                      modifier = textFieldModifierArrow.size(16.unit)
                    )
                  }
                },
                keyboardOptions = if (filterOptions == null) {
                  // Without a filter the main field uses IME action Go. Capitalization is forced
                  // to None in both branches.
                  KeyboardOptions(autoCorrect = true,
                                  keyboardType = KeyboardType.Text,
                                  imeAction = ImeAction.Go)
                } else {
                  KeyboardOptions.Default
                }.copy(
                  capitalization = KeyboardCapitalization.None
                ),
                visualTransformation = if (enabled) filterOptions?.visualTransformation ?: VisualTransformation.None else VisualTransformation.None,
                decorated = errorState == null
              )
            }
            DropdownMenu(
              expanded = expanded.value && enabled,
              onDismissRequest = {
                expanded.value = false
                filter.value = TextFieldValue("")
              },
              modifier = Modifier
                .width(maxMenuWidth)
                .heightIn(max = maxDropdownHeight.value)) {
              // The filter field exists only when filterOptions is given. It carries the focus
              // requester measured below.
              filterOptions?.let { filterOptions ->
                TextFieldWithErrorByState(label = { Text(localize(filterOptions.labelText, i18n)) },
                                          value = filter.value,
                                          onValueChange = { value ->
                                            filter.value = value
                                          },
                                          Modifier
                                            .fillMaxWidth()
                                            .padding(4.unit)
                                            .focusRequester(focusRequester)
                                            .scrollable(rememberScrollState(), Orientation.Vertical),
                                          trailingIcon = selectedItemIcon ?: {},
                                          fieldSize = FieldSize.Small,
                                          keyboardOptions = filterOptions.filterKeyboardOptions.copy(autoCorrect = false))
              }
              filteredItems.forEach {
                FormattedText(text = it.label,
                              modifier = Modifier
                                .clickable {
                                  // Closing here goes through expanded only; the filter text is
                                  // cleared only in onDismissRequest.
                                  it.value.apply(setValue)
                                  expanded.value = false
                                }
                                .padding(8.unit),
                              fontStyle = FontStyles.text.getValue(fontStyleSettings = FontStyleSettings.Default))
              }
            }
            LaunchedEffect((maxDropdownHeight.value == 0.dp), expanded.value) {
              // The rect comes from the filter field's focus requester. With no rect (for example
              // when filterOptions is null), the height is Int.MAX_VALUE pixels in dp, so it is
              // effectively unbounded. Otherwise the menu fills the space below that field, minus
              // 10 units, but is never shorter than 140 units. At density 2, a 1000 px window and
              // a rect bottom of 300 px give 500dp - 150dp = 350dp, minus 10 units.
              val rect = focusRequester.captureFocusRect()
              if (rect == null) {
                maxDropdownHeight.value = with(density) { Int.MAX_VALUE.toDp() }
              } else {
                maxDropdownHeight.value = (with(density) { windowInfo.containerSize.height.toDp() - rect.bottom.toDp() } - 10.unit).coerceAtLeast(
                  140.unit)
              }
            }
          })
  // Keyed on allowRenderSelect, so the warning is logged when the match state changes, not on
  // every recomposition.
  LaunchedEffect(allowRenderSelect) {
    if (allowRenderSelect.not()) {
      Logger.warn("DropdownField's options contain no element with value '$value'")
    }
  }
}

/**
 * Animates the message in and out instead of removing it abruptly.
 */
@Composable
private fun ValidationError(visible: Boolean, errorMessage: String, modifier: Modifier = Modifier) {
  FadeInOut(visible, enter = fastVerticalExpandTransition, exit = fastVerticalShrinkTransition) {
    ValidationError(errorMessage, modifier)
  }
}

@Composable
private fun ValidationError(field: ValidationErrorField, modifier: Modifier = Modifier) {
  // Collected as state so a change of the field's text recomposes the message.
  val errorMessage by field.textState.collectAsState()
  val i18n = localI18n.current
  ValidationError(localize(errorMessage, i18n), modifier)
}

@Composable
private fun ValidationError(errorMessage: String, modifier: Modifier = Modifier) {
  WithContentColor(CrystalPalette.Statuses.redText) {
    FormattedText(errorMessage,
                  modifier = modifier,
                  fontStyleSettings = FontStyleSettings.Text.Secondary)
  }
}

/**
 * Both plain and localizable errors count as errors.
 */
internal fun FieldModifier.isError(): Boolean =
  this is FieldModifier.Error || this is FieldModifier.LocalizableError
