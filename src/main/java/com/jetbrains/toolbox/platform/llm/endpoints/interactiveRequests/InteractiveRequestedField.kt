/*
 * Models the fields of a form that an interactive request asks a user to fill in, as a
 * serializable sealed hierarchy of boolean, text, number and choice-list variants. Each variant
 * carries an id and an optional title, and `title` falls back to the id.
 */
package com.jetbrains.toolbox.platform.llm.endpoints.interactiveRequests

import kotlinx.serialization.Serializable

@Serializable
sealed interface InteractiveRequestedField {
  val fieldId: String
  /**
   * When null, `title` falls back to `fieldId`; for example, a null `titleText` with fieldId
   * "email" shows as "email".
   */
  val titleText: String?

  val title get() = titleText ?: fieldId

  @Serializable
  data class BooleanField(
    override val fieldId: String,
    override val titleText: String?,
    val descriptionText: String?,
    val required: Boolean = false,
    val defaultState: Boolean = false,
  ) : InteractiveRequestedField

  /**
   * By default text length must be 1 to Int.MAX_VALUE characters. `format` is private, so other
   * code can see it only in serialized form.
   */
  @Serializable
  data class TextField(
    override val fieldId: String,
    override val titleText: String?,
    val descriptionText: String?,
    val required: Boolean = false,
    val minLength: Int = 1,
    val maxLength: Int = Int.MAX_VALUE,
    private val format: TextFieldFormat = TextFieldFormat.SimpleText,
  ) : InteractiveRequestedField

  /**
   * When no bounds are given, the limits cover the whole Int range, so any Int value passes.
   */
  @Serializable
  data class NumberField(
    override val fieldId: String,
    override val titleText: String?,
    val descriptionText: String?,
    val required: Boolean = false,
    val minValue: Int = Int.MIN_VALUE,
    val maxValue: Int = Int.MAX_VALUE,
  ) : InteractiveRequestedField

  /**
   * `choices` has no default, so it must be present in serialized input.
   */
  @Serializable
  data class ChoiceListField(
    override val fieldId: String,
    override val titleText: String?,
    val descriptionText: String?,
    val required: Boolean = false,
    val choices: Map<String, String>,
  ) : InteractiveRequestedField

  enum class TextFieldFormat {
    SimpleText, Email, URI, Date, DateTime;
  }
}
