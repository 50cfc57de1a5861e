package com.jetbrains.toolbox.platform.llm.endpoints

import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmToolInteractiveRequestEntity
import com.jetbrains.toolbox.platform.llm.endpoints.interactiveRequests.InteractiveRequestState
import com.jetbrains.toolbox.platform.llm.endpoints.interactiveRequests.InteractiveRequestedField
import com.jetbrains.toolbox.platform.llm.endpoints.interactiveRequests.RequestedFieldValue

import fleet.kernel.change

/**
 * Any field that is missing or holds another value type falls back to its default, and every
 * non-accepted state returns those same defaults.
 */
internal fun getAsCallingParams(responded: InteractiveRequestState.RespondedState) : FunctionCallingParams {
    if(responded is InteractiveRequestState.Accepted) {

        val textValue = (responded.fields.firstOrNull {
            it.first.fieldId == "returned_text"
        }?.second as? RequestedFieldValue.StringValue)?.value?:"Default text"
        // Only the exact string "ErrorValue" selects an error; any other value, or no value, gives
        // a normal response.
        val returnAsError = (responded.fields.firstOrNull { it.first.fieldId == "return_type" }?.second as? RequestedFieldValue.StringValue)?.value == "ErrorValue"
        val showProgress = (responded.fields.firstOrNull { it.first.fieldId == "show_progress" }?.second as? RequestedFieldValue.BooleanValue)?.value?:true
        // Seconds become milliseconds: 5 gives 5000, the allowed 0..10 gives 0..10000, and an
        // absent value gives 10000.
        val duration = (responded.fields.firstOrNull { it.first.fieldId == "duration" }?.second as? RequestedFieldValue.IntValue)?.value?.times(1000)?:10000

        return FunctionCallingParams(
            returnText = textValue,
            returnAsError = returnAsError,
            duration = duration,
            showProgress = showProgress
        )
    } else {
        return FunctionCallingParams(
            returnText = "Default text",
            returnAsError = false,
            duration = 10000,
            showProgress = true
        )
    }
}

/**
 * The fieldIds here must match the ones getAsCallingParams reads; a mismatch makes that parameter
 * quietly take its default.
 */
internal suspend fun createRequest(): LlmToolInteractiveRequestEntity = change {
    LlmToolInteractiveRequestEntity.new(
        message = "Choose function calling results",
        fields = listOf(
            InteractiveRequestedField.BooleanField(
                fieldId = "show_progress",
                titleText = "Show progress",
                descriptionText = "If function call should show progress",
                defaultState = true
            ),
            InteractiveRequestedField.ChoiceListField(
                fieldId = "return_type",
                titleText = "Returning result as",
                descriptionText = "A type of returned value",
                required = true,
                choices = mapOf("Success" to "SuccessValue", "Error" to "ErrorValue")
            ),
            InteractiveRequestedField.TextField(
                fieldId = "returned_text",
                titleText = "Returned text",
                descriptionText = "What text function should return"
            ),
            InteractiveRequestedField.NumberField(
                fieldId = "duration",
                titleText = "Processing time (seconds)",
                descriptionText = "How long function should be processed",
                required = true,
                minValue = 0,
                maxValue = 10
            )

        )
    )
}
