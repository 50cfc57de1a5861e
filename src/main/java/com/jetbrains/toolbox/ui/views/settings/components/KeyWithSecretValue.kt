/*
 * Renders a form field with a plain key input stacked above a password input for its secret value,
 * with an optional label and description. Both inputs are controlled: the caller owns the
 * TextFieldValues and gets edits through the two callbacks, while isValueLoaded only drives the
 * loading indicator.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.material.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.ui.components.PasswordInput
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.layout.SpacedRow

@Composable
fun KeyWithSecretValue(
  label: String?,
  description: String?,
  keyLabel: String,
  valueLabel: String,
  key: TextFieldValue,
  value: TextFieldValue,
  isValueLoaded: Boolean,
  enabled: Boolean = true,
  modifier: Modifier = Modifier,
  paddingValues: PaddingValues = DefaultFieldPaddings,
  onKeyInput: (TextFieldValue) -> Unit,
  onValueInput: (TextFieldValue) -> Unit,
) {
  // The label and description slots get a lambda only when their text is non-null; otherwise Field
  // receives null for that slot.
  Field(modifier, paddingValues, 0.25.unit, if (label != null) ({
    Label(label)
  }) else null, null, null, null, null, if (description != null) ({
    Text(description)
  }) else null, {
    Column {
      // Only the enabled flag gates editing, so both inputs accept input even while isValueLoaded
      // is false.
      Input(key, onValueChange = onKeyInput, enabled = enabled, placeholder = keyLabel)
      SpacedRow(1.5.unit, verticalAlignment = Alignment.Bottom) {
        // Keying on isValueLoaded makes Compose treat this content as new when the flag flips,
        // dropping any state remembered inside the password input and the fade.
        key(isValueLoaded) {
          PasswordInput(value, onValueChange = onValueInput, enabled = enabled, placeholder = valueLabel)
          // Loading indicator shown until the secret value has been loaded
          FadeInOut(!isValueLoaded) {
            CircularProgressIndicator()
          }
        }
      }
    }
  })
}
