package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.api.ui.components.UiField
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition
import org.jetbrains.crystal.layout.SpacedColumn

private val LocalSubmitFunction: ProvidableCompositionLocal<(() -> Unit)?> = compositionLocalOf { null }

/** Occasionally you need to describe the fields before submitting the form, in which case use this composable.
 * @param text The text to show.
 */
@Composable
private fun GatewayUiFormDescription(text: String, modifier: Modifier = Modifier) {
  Row(
    modifier.fillMaxWidth(0.8f),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top
  ) {
    SecondaryText(text)
  }
}

/** Usually you need to show a number of fields to fill in the required data.
 * Use this composable to show the fields.
 * @param fields List of [UiField]s for collecting the necessary data.
 */
@Composable
private fun GatewayUiFormFields(fields: List<UiField>, modifier: Modifier = Modifier) {
  SpacedColumn(spacing = 1.5.unit, modifier = modifier) {
    // Fields render in list order.
    for (field in fields) GatewayUiFormField(field)
  }
}

/** A field to fill in. */
@Composable
fun GatewayUiFormField(field: UiField) {
  // Collected as state, so a change in visibility recomposes only this field; hidden fields keep
  // their place in the list and animate in or out instead of being removed.
  val visible by field.visibility.collectAsState()
  FadeInOut(
    visible,
    enter = fastVerticalExpandTransition,
    exit = fastVerticalShrinkTransition) {
    when (field.type) {
      UiField.Type.UriField -> {
        // No submit handler here, so pressing enter in this field does not submit the form.
        URIField(label = field.label, state = field.state, onSubmit = null, modifier = Modifier)
      }
      UiField.Type.TextField -> {
        TextField(label = field.label, state = field.state, valueCallback = field.valueCallback)
      }
      UiField.Type.PasswordField -> {
        PasswordField(label = field.label, state = field.state, valueCallback = field.valueCallback)
      }
      UiField.Type.CheckBoxField -> {
        CheckBoxField(value = field.state, label = field.label)
      }
      else -> {
        // Any field type without a branch here throws IllegalStateException while composing, so a
        // new UiField.Type needs its own case or the page fails as soon as such a field is shown.
        error("Unsupported field type.")
      }
    }
  }
}
