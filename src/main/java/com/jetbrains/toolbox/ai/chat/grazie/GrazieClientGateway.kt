/*
 * Adapts the AI gateway client to `AiClientGateway`, sending JSON over the gateway's HTTP client.
 * `create` builds the client from a URL and an access token. `chat` maps the conversation and
 * callable functions into a `ChatRequest`, posts it, reads the whole response text, and then emits
 * one `ChatResponseChunk` per non-blank line. Nothing is emitted until the full reply has arrived.
 */
package com.jetbrains.toolbox.ai.chat.grazie

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.ktor.GrazieKtorHTTPClient
import ai.grazie.model.auth.v5.AuthData
import com.jetbrains.toolbox.ai.chat.llm.LLMPointer
import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import com.jetbrains.toolbox.ai.chat.message.FunctionResponseEvent
import com.jetbrains.toolbox.ai.chat.model.AiClientGateway
import com.jetbrains.toolbox.ai.chat.model.ChatResponseChunk
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmFunctionEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The AI gateway at [url], reached with an access token: `POST llm/profiles` lists its models (a JSON list of
 * [LLMPointer]); `POST llm/chat` takes a [ChatRequest] and answers with one [ChatEvent] (JSON) per line.
 */
class GrazieClientGateway private constructor(private val client: SuspendableAPIGatewayClient) : AiClientGateway {
  /**
   * Holds the shared JSON configuration and the only way to build an instance, since the
   * constructor is private.
   */
  companion object {
    /**
     * Unknown keys in answers are skipped; with explicitNulls off, null fields such as
     * `functionName` and `id` are left out of requests, and missing nullable fields decode as
     * null.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    /**
     * Authenticates every request with the token through the v5 auth data.
     */
    fun create(url: String, token: String): GrazieClientGateway = GrazieClientGateway(
      SuspendableAPIGatewayClient(url, SuspendableHTTPClient.WithV5(GrazieKtorHTTPClient.Client.Default, AuthData(token)))
    )
  }

  /**
   * `functionName` and `id` are set only for function calls and results.
   */
  @Serializable
  data class RequestMessage(
    val role: String,
    val content: String,
    val functionName: String? = null,
    val id: String? = null,
  )

  /**
   * `parameters` is the JSON Schema object built by `toRequestFunction`.
   */
  @Serializable
  data class RequestFunction(val name: String, val description: String?, val parameters: JsonObject)

  /**
   * `profile` is the id of the chosen `LLMPointer`.
   */
  @Serializable
  data class ChatRequest(val profile: String, val messages: List<RequestMessage>, val functions: List<RequestFunction>)

  /** `type` is "text" (with [content]) or "function" (a call: [name] and [id] start one, [content] adds arguments). */
  @Serializable
  data class ChatEvent(val type: String, val content: String = "", val name: String? = null, val id: String? = null)

  /**
   * Posts an empty JSON object and ignores the first part of the reply, decoding only its body as
   * a list of profiles.
   */
  override suspend fun getProfiles(): List<LLMPointer> {
    val (_, text) = client.client.post(client.url("llm/profiles"), "{}")
    return json.decodeFromString(ListSerializer(LLMPointer.serializer()), text)
  }

  /**
   * The work happens when the flow is collected, and runs again on each collection.
   */
  override fun chat(profile: LLMPointer, messages: List<ChatMessage>, functions: List<LlmFunctionEntity>): Flow<ChatResponseChunk> = flow {
    val request = ChatRequest(profile.id, messages.mapNotNull { it.toRequestMessage() }, functions.map { it.toRequestFunction() })
    val (_, text) = client.client.post(client.url("llm/chat"), json.encodeToString(ChatRequest.serializer(), request))
    // Blank lines are skipped; a line that is not valid JSON makes decoding throw, which ends the
    // flow with that error.
    for (line in text.lineSequence().filter { it.isNotBlank() }) {
      val event = json.decodeFromString(ChatEvent.serializer(), line)
      // Events of any other type are dropped without emitting anything.
      when (event.type) {
        "text" -> emit(ChatResponseChunk.Text(event.content))
        "function" -> emit(ChatResponseChunk.FunctionCall(event.content, event.name, event.id))
      }
    }
  }

  /**
   * Interactive function requests map to null and are therefore left out of the request by
   * `mapNotNull`.
   */
  private fun ChatMessage.toRequestMessage(): RequestMessage? = when (this) {
    is ChatMessage.User -> RequestMessage("user", text)
    is ChatMessage.System -> RequestMessage("system", text)
    is ChatMessage.AssistantCompleted -> RequestMessage("assistant", text)
    is ChatMessage.AssistantInProgress -> RequestMessage("assistant", text)
    is ChatMessage.Simple -> RequestMessage(type.name.lowercase(), text)
    is ChatMessage.FunctionCall -> RequestMessage("function_call", text, functionId, externalId)
    is ChatMessage.FunctionResponse -> RequestMessage(
      "function_result",
      when (val s = state) {
        is FunctionResponseEvent.TextResponseEvent -> s.text
        is FunctionResponseEvent.FailureEvent -> "Error: ${s.message}"
        else -> ""
      },
      functionId,
      externalId,
    )
    is ChatMessage.FunctionInteractiveRequest -> null
  }

  /**
   * Builds an object schema, for example
   * `{"type":"object","properties":{...},"required":["path"]}` for a function with one required
   * parameter.
   */
  private fun LlmFunctionEntity.toRequestFunction(): RequestFunction {
    val params = function.params
    return RequestFunction(id, function.description, buildJsonObject {
      // The function's parameters are always described as one JSON object.
      put("type", "object")
      put("properties", params.params)
      // The names of the required parameters are sent as a JSON array of strings.
      put("required", JsonArray(params.required.map { JsonPrimitive(it) }))
    })
  }
}
