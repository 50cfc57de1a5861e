/*
 * Implements an LLM function that asks the user to pick its outcome through an interactive
 * request, waits for the answer, counts down a chosen duration while emitting optional progress
 * ticks, and ends with either an error or a text response. `call` returns a flow that creates the
 * request with `createRequest`, emits it, and suspends until it is answered. `getAsCallingParams`
 * then turns the answer into timing and result settings, falling back to defaults for anything
 * missing.
 */
package com.jetbrains.toolbox.platform.llm.endpoints

import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmToolInteractiveRequestEntity
import com.jetbrains.toolbox.platform.llm.endpoints.functions.FunctionInputParams
import com.jetbrains.toolbox.platform.llm.endpoints.functions.FunctionResultContent
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunction
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunctionCallProcess
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunctionUpdateEvent

import com.jetbrains.toolbox.platform.llm.endpoints.interactiveRequests.InteractiveRequestState
import com.jetbrains.toolbox.platform.llm.endpoints.interactiveRequests.InteractiveRequestedField
import com.jetbrains.toolbox.platform.llm.endpoints.interactiveRequests.RequestedFieldValue
import fleet.kernel.change
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.JsonObject

/**
 * A test function exposed as LLM Function
 */
class TestFunc : LlmFunction {
    override val name: String = "test_func"
    override val description: String = "Test Function"

    override val params: FunctionInputParams = FunctionInputParams.NO_PARAMS

    /**
     * Tick interval in milliseconds; also the numerator of the per-tick progress step.
     */
    private val updateDelay: Long = 100L

    override suspend fun call(paramsJSON: JsonObject): LlmFunctionCallProcess {
        // The flow is cold, so the request is created only once a collector starts collecting the
        // updates.
        return LlmFunctionCallProcess(updates = flow {
            val request = createRequest()
            // The request is emitted before waiting so the consumer can show it; waitForResponse
            // then suspends until it is answered.
            emit(LlmFunctionUpdateEvent.InteractiveRequest(request))
            val params = getAsCallingParams(request.waitForResponse())
            // Duration is in milliseconds, so 10000 gives 100/10000 = 0.01 per tick, about 100
            // ticks. A duration of 0 makes the step infinite, so the loop runs once.
            val progressStep = updateDelay.toFloat() / params.duration
            var userProgress = 0f
            // Progress starts at 0 and stops once it passes 1. The delay still runs when progress
            // is hidden, so the total time is the same either way.
            while (userProgress <= 1f) {
                if (params.showProgress) {
                    emit(LlmFunctionUpdateEvent.Progress(userProgress, null))
                }
                userProgress += progressStep
                delay(updateDelay)
            }

            if(params.returnAsError) {
                emit(LlmFunctionUpdateEvent.Error(params.returnText))
            } else {
                emit(LlmFunctionUpdateEvent.Response(listOf(FunctionResultContent.Text(text = params.returnText))))
            }
        })


    }
}

/**
 * Looks up each field by fieldId in the first matching pair. A missing field or a value of the
 * wrong type falls back to a default.
 */
internal fun getAsCallingParams(responded: InteractiveRequestState.RespondedState) : FunctionCallingParams {
    if(responded is InteractiveRequestState.Accepted) {

        val textValue = (responded.fields.firstOrNull {
            it.first.fieldId == "returned_text"
        }?.second as? RequestedFieldValue.StringValue)?.value?:"Default text"
        // Compared against the choice value that createRequest maps to "Error". A missing or other
        // value means a normal response.
        val returnAsError = (responded.fields.firstOrNull { it.first.fieldId == "return_type" }?.second as? RequestedFieldValue.StringValue)?.value == "ErrorValue"
        val showProgress = (responded.fields.firstOrNull { it.first.fieldId == "show_progress" }?.second as? RequestedFieldValue.BooleanValue)?.value?:true
        // The field is in seconds and is converted to milliseconds, so 3 becomes 3000. The default
        // is 10000.
        val duration = (responded.fields.firstOrNull { it.first.fieldId == "duration" }?.second as? RequestedFieldValue.IntValue)?.value?.times(1000)?:10000

        return FunctionCallingParams(
            returnText = textValue,
            returnAsError = returnAsError,
            duration = duration,
            showProgress = showProgress
        )
    } else {
        // Any responded state other than Accepted gets the same defaults as an empty answer.
        return FunctionCallingParams(
            returnText = "Default text",
            returnAsError = false,
            duration = 10000,
            showProgress = true
        )
    }
}

/**
 * The entity is created inside a kernel change block. The fieldIds here must match those read in
 * getAsCallingParams.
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
