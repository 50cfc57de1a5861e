/*
 * Renders an interactive request raised by a chat function call as Compose UI and writes the
 * user's answer back to chat storage. The request's state picks the view. While it is requested,
 * each asked field becomes a descriptor holding its current value and validator, drawn by a
 * matching control. Accepted shows field titles with the submitted values, and rejected or
 * cancelled show the message with a reason. Controls write input into the descriptors' mutable
 * states, and Apply validates every descriptor before storing an Accepted state with the collected
 * values inside a database change; Cancel stores Rejected without checking anything.
 */
package com.jetbrains.toolbox.ai.chat.ui.widgets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.llm.endpoints.interactiveRequests.InteractiveRequestState
import com.jetbrains.toolbox.platform.llm.endpoints.interactiveRequests.InteractiveRequestedField
import com.jetbrains.toolbox.platform.llm.endpoints.interactiveRequests.RequestedFieldValue
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.components.ValidationError
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.Toggle
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.theme.CrystalPalette

/** Renderers */

fun renderToCompose(request: ChatMessage.FunctionInteractiveRequest, storage: ChatStorageEntity): @Composable () -> Unit = {
  val i18n = localI18n.current
  when (val requestState = request.state) {
    is InteractiveRequestState.Requested -> {
      // Descriptors are remembered with no key, so typed values survive recomposition while the
      // state stays Requested. They are built once, from the fields seen in the first composition.
      val fieldsDescriptors = remember { requestState.fields.map { it.asDescriptor(i18n) } }
      // Both handlers run their store update inside a database change, which acceptRequest and
      // rejectRequest need as their ChangeScope receiver.
      val onApply = changeDatabase { acceptRequest(request, storage, fieldsDescriptors) }
      val onCancel = changeDatabase { rejectRequest(request, storage) }
      requestedForm(request.message, fieldsDescriptors, onApply, onCancel)
    }
    is InteractiveRequestState.Accepted -> acceptedForm(request)
    is InteractiveRequestState.Rejected -> rejectedForm(request, i18n.tr("Request rejected"))
    is InteractiveRequestState.Cancelled -> rejectedForm(request, i18n.tr("Request cancelled"))
  }
}

/**
 * Pairs each field kind with its starting value. Text and number start as null and get a
 * validator, a boolean starts at its default, and a choice list starts at the first value of its
 * map. A choice field therefore needs at least one choice, or first() throws.
 */
private fun InteractiveRequestedField.asDescriptor(i18n: I18n): RequestedFieldControlDescriptor<*, *> {
  return when (val miniField = this) {
    is InteractiveRequestedField.TextField ->               RequestedFieldControlDescriptor(miniField, null, validator = textValidator(miniField, i18n))
    is InteractiveRequestedField.NumberField ->             RequestedFieldControlDescriptor(miniField, null, validator = numberValidator(miniField, i18n))
    is InteractiveRequestedField.BooleanField ->            RequestedFieldControlDescriptor(miniField, miniField.defaultState)
    is InteractiveRequestedField.ChoiceListField ->         RequestedFieldControlDescriptor(miniField, miniField.choices.values.first())
  }
}

private fun ChangeScope.acceptRequest(request: ChatMessage.FunctionInteractiveRequest, storage: ChatStorageEntity, fields : List<RequestedFieldControlDescriptor<*, *>>) {
  // Validation is enabled on all fields before any is checked. The all() below stops at the first
  // field whose validate() returns a message.
  fields.forEach { it.enableValidating() }
  val isOk = fields.all { it.validate() == null }
  // If any field fails, nothing is written, so the state stays Requested and the form remains on
  // screen for correction.
  if (isOk) {
    // Each descriptor becomes a field and value pair, in the order the request listed the fields.
    storage.updateInteractiveRequest(request.id) { it.copy(state = InteractiveRequestState.Accepted(fields.map { it.asAcceptedField })) }
  }
}

private fun ChangeScope.rejectRequest(request: ChatMessage.FunctionInteractiveRequest, storage: ChatStorageEntity) {
  // Rejection ignores the field values, so whatever was typed is dropped.
  storage.updateInteractiveRequest(request.id) { it.copy(state = InteractiveRequestState.Rejected) }
}

/**
 * Turns a descriptor into its field and the value to submit. A null value, or a value of an
 * unexpected type, is sent as null. Text is trimmed, so "  Bob " is sent as "Bob"; blank text
 * never reaches this point as a string, because TextControl stores it as null.
 */
private val RequestedFieldControlDescriptor<*, *>.asAcceptedField: Pair<InteractiveRequestedField, RequestedFieldValue?>
  get() {
    return this.field to
      when (this.field) {
        is InteractiveRequestedField.TextField ->               (this.valueState.value as? String)?.trim()?.let { RequestedFieldValue.StringValue(it) }
        is InteractiveRequestedField.NumberField ->             (this.valueState.value as? Int)?.let { RequestedFieldValue.IntValue(it) }
        is InteractiveRequestedField.BooleanField ->            (this.valueState.value as? Boolean)?.let { RequestedFieldValue.BooleanValue(it) }
        is InteractiveRequestedField.ChoiceListField ->         (this.valueState.value as? String)?.let { RequestedFieldValue.StringValue(it) }
      }
  }


/** Fields Rendering */

@Composable
private fun rejectedForm(request: ChatMessage.FunctionInteractiveRequest, reasonText: String) {
  // Shows the original message dimmed above a separator, then the reason text chosen by
  // renderToCompose.
  Surface(
    shape = RoundedCornerShape(getUnit(1)),
    color = CrystalPalette.General.secondaryIslandBackground.current,
  ) {
    Column(modifier = Modifier.padding(getUnit(1.5)), verticalArrangement = Arrangement.spacedBy(getUnit(1)), horizontalAlignment = Alignment.Start) {
      Text(request.message, color = CrystalPalette.General.secondaryText.current)
      ViewSeparator(PaddingValues(0.dp))
      Text(reasonText)
    }
  }
}

@Composable
private fun acceptedForm(request: ChatMessage.FunctionInteractiveRequest) {
  // The cast holds because renderToCompose calls this only from the Accepted branch; any other
  // state would throw ClassCastException here.
  val acceptedState = request.state as InteractiveRequestState.Accepted
  Surface(
    shape = RoundedCornerShape(getUnit(1)),
    color = CrystalPalette.General.secondaryIslandBackground.current,
  ) {
    Column(modifier = Modifier.padding(getUnit(1.5)), verticalArrangement = Arrangement.spacedBy(getUnit(1)), horizontalAlignment = Alignment.Start) {
      Text(request.message, color = CrystalPalette.General.secondaryText.current)
      ViewSeparator(PaddingValues(0.dp))
      acceptedState.fields.forEach {
        it.toLabel()
      }
    }
  }
}

@Composable
private fun Pair<InteractiveRequestedField, RequestedFieldValue?>.toLabel() {
  Row(horizontalArrangement = Arrangement.spacedBy(getUnit(1)), verticalAlignment = Alignment.Top) {
    Text(first.title + ":", color = CrystalPalette.General.secondaryText.current)
    // A field submitted without a value still gets a row, showing its title followed by empty
    // text, such as "Name:" and nothing after it.
    Text(second?.asText ?: "")
  }
}

@Composable
private fun requestedForm(
  message: String,
  fieldsDescriptors : List<RequestedFieldControlDescriptor<*, *>>,
  onApply: () -> Unit,
  onCancel: () -> Unit,
) {
  val i18n = localI18n.current
  Column(verticalArrangement = Arrangement.spacedBy(getUnit(2)), horizontalAlignment = Alignment.Start) {
    Text(message)
    // Each descriptor draws the control for its field kind, reading from and writing to the
    // descriptor's value state.
    fieldsDescriptors.forEach { it.toControl() }
    HorizontalZebra(spacing = getUnit(1)) {
      Button(i18n.tr("Apply"), primary = true, onClick = onApply)
      Button(i18n.tr("Cancel"), onClick = onCancel)
    }
  }
}

@Composable
private fun <T : InteractiveRequestedField, V : Any?> RequestedFieldControlDescriptor<T, V>.toControl() {
  // The unchecked casts depend on asDescriptor having given each field kind a value of the
  // matching type. The validator is cast with as?, so when validatorState holds null the control
  // gets no validator and shows no error.
  @Suppress("UNCHECKED_CAST")
  when (val field = this.field) {
    is InteractiveRequestedField.TextField ->               TextControl(field, valueState as MutableState<String?>, validatorState.value as? ((String?) -> String?))
    is InteractiveRequestedField.NumberField ->             NumberControl(field, valueState as MutableState<Int?>, validatorState.value as? ((Int?) -> String?))
    is InteractiveRequestedField.ChoiceListField ->         ChoiceControl(field, valueState as MutableState<String>)
    is InteractiveRequestedField.BooleanField ->            BooleanControl(field, valueState as MutableState<Boolean>)
  }
}

/** Field controls */

@Composable
fun BooleanControl(field: InteractiveRequestedField.BooleanField, state : MutableState<Boolean>) {
  // The toggle writes straight into the descriptor's state, which acceptRequest later reads
  // through asAcceptedField.
  Field(
    padding = PaddingValues(0.dp),
    description = { field.descriptionText?.let { Text(it) } },
    content = {
      HorizontalZebra(spacing = getUnit(1), verticalAlignment = Alignment.CenterVertically) {
        Toggle(checked = state.value, onCheckedChange = { state.value = it })
        Text(field.title)
      }
    }
  )
}

@Composable
fun ChoiceControl(field: InteractiveRequestedField.ChoiceListField, state : MutableState<String>) {
  // The select items are rebuilt from the choices map on each recomposition, while the chosen
  // entry lives in the shared state.
  val data = field.choices.map { SelectItem(it.key, it.value) }
  Field(
    padding = PaddingValues(0.dp),
    description = { field.descriptionText?.let { Text(it) } },
    content = {
      HorizontalZebra(spacing = getUnit(1), verticalAlignment = Alignment.CenterVertically) {
        Text(field.title + ":")
        Select(data, state.value, onChange = { state.value = it })
      }
    }
  )
}

@Composable
fun TextControl(field: InteractiveRequestedField.TextField, state : MutableState<String?>, validator : ((String?) -> String?)?) {
  // The message is recomputed from the current value on every recomposition, so it disappears as
  // soon as the input becomes valid.
  val errorMessage = validator?.invoke(state.value)
  // The cursor and selection are kept here because the shared state stores only the text.
  var textRange by remember { mutableStateOf(TextRange.Zero) }

  fun updateState(newValue: TextFieldValue) {
    // Whitespace-only input becomes null, so the required check treats it as empty. The text is
    // kept as typed so that spaces between words survive redisplay.
    state.value = newValue.text.takeIf { it.isNotBlank() }
    textRange = newValue.selection
  }

  Input(
    value = TextFieldValue(state.value ?: "", selection = textRange),
    onValueChange = { updateState(it) },
    label = field.title,
    placeholder = field.descriptionText,
    isError = errorMessage != null,
    trailingContent = {
      if (errorMessage != null) {
        ValidationError(visible = true, message = errorMessage)
      }
    }
  )
}

@Composable
fun NumberControl(field: InteractiveRequestedField.NumberField, state : MutableState<Int?>, validator : ((Int?) -> String?)?) {
  val errorMessage = validator?.invoke(state.value)
  var textRange by remember { mutableStateOf(TextRange.Zero) }

  fun updateState(newValue: TextFieldValue) {
    // Any text that is not a whole Int stores null. This covers empty text, "-", " 5", and values
    // beyond Int range such as 3000000000. The box is then redrawn from that null as empty. A
    // valid entry such as "007" is stored as 7 and redrawn as "7".
    state.value = runCatching { newValue.text.toInt() }.getOrNull()
    textRange = newValue.selection
  }

  Input(
    value = TextFieldValue(state.value?.toString() ?: "", selection = textRange),
    onValueChange = { updateState(it) },
    label = field.title,
    placeholder = field.descriptionText,
    isError = errorMessage != null,
    trailingContent = {
      if (errorMessage != null) {
        ValidationError(visible = true, message = errorMessage)
      }
    }
  )
}

/**
 * Empty or whitespace-only text is checked only against the required flag. The length limits apply
 * only to non-empty trimmed text.
 */
private fun textValidator(field: InteractiveRequestedField.TextField, i18n: I18n) : (String?) -> String? = { typed ->
  // The lengths are those of the trimmed text that is sent.
  val text = typed?.trim()
  if (text.isNullOrEmpty()) { if (field.required) i18n.tr("Field is required") else null }
  else {
    // Both bounds are inclusive. With minLength 3, "  ab " trims to "ab" of length 2 and gets the
    // minimum message, while "abc" passes.
    if (text.length < field.minLength) i18n.tr("Minimal text length is {{min}} characters", "min" to field.minLength.toString())
    else if (text.length > field.maxLength) i18n.tr("Maximal text length is {{max}} characters", "max" to field.maxLength.toString())
    else null
  }
}

/**
 * The maximum is checked before the minimum, and both bounds are inclusive. With minValue 1 and
 * maxValue 10, 0 gets the minimum message, 11 gets the maximum message, and 10 passes. A null
 * number, which comes from empty or unparsable input, fails only when the field is required.
 */
private fun numberValidator(field: InteractiveRequestedField.NumberField, i18n: I18n) : (Int?) -> String? = { number ->
  if (number == null) { if (field.required) i18n.tr("Field is required") else null }
  else {
    if (number > field.maxValue) i18n.tr("Maximal field value is {{max}}", "max" to field.maxValue.toString())
    else if (number < field.minValue) i18n.tr("Minimal field value is {{min}}", "min" to field.minValue.toString())
    else null
  }
}
