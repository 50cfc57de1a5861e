package com.jetbrains.toolbox.platform.llm.endpoints

import com.jetbrains.toolbox.platform.llm.endpoints.functions.FunctionInputParams
import com.jetbrains.toolbox.platform.llm.endpoints.functions.FunctionResultContent
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunction
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunctionCallProcess
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunctionUpdateEvent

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

    private val updateDelay: Long = 100L

    override suspend fun call(paramsJSON: JsonObject): LlmFunctionCallProcess {
        return LlmFunctionCallProcess(updates = flow {
            val request = createRequest()
            emit(LlmFunctionUpdateEvent.InteractiveRequest(request))
            // Emitted before awaiting its response, so the collector receives the request first.
            val params = getAsCallingParams(request.waitForResponse())
            // Fraction added per tick: 100 ms over the default 10000 ms gives 0.01, about 101
            // updates. A duration of 0 makes the step infinite, so the loop runs once.
            val progressStep = updateDelay.toFloat() / params.duration
            var userProgress = 0f
            // Includes 1f, and a delay follows every update, so the run lasts about one tick past
            // the duration.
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
