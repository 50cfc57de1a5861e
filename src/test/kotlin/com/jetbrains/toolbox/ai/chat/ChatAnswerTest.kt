package com.jetbrains.toolbox.ai.chat

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.ai.chat.entities.ChatCommonStateEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatInternalStateEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatLoadMarkerEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatMigrationEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatRecordEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatSessionEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatState
import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatTransientStateEntity
import com.jetbrains.toolbox.ai.chat.grazie.GrazieClientGateway
import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import com.jetbrains.toolbox.platform.llm.endpoints.interactiveRequests.RequestedFieldValue
import com.jetbrains.toolbox.platform.llm.endpoints.interactiveRequests.InteractiveRequestState
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmToolInteractiveRequestEntity
import com.jetbrains.toolbox.platform.llm.endpoints.TestFunc
import com.jetbrains.toolbox.platform.llm.endpoints.LlmEndpointsCollector
import com.jetbrains.toolbox.ai.chat.message.FunctionResponseEvent
import com.jetbrains.toolbox.ai.chat.state.AIGatewayVisibleState
import com.jetbrains.toolbox.ai.chat.state.NewChatState
import com.jetbrains.toolbox.ai.chat.ui.createNewChatBody
import com.jetbrains.toolbox.ai.chat.viewmodel.noOpChatWorker
import com.jetbrains.toolbox.common.LoadingState
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmFunctionEntity
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmFunctionInfoEntity
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmToolEntity
import com.jetbrains.toolbox.rhizome.WallClockEntity
import com.jetbrains.toolbox.rhizome.initializeKernel
import com.sun.net.httpserver.HttpServer
import fleet.kernel.change
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock

/** A test double of [T] that answers the named getters and fails on anything else. */
private inline fun <reified T : Any> fake(vararg answers: Pair<String, Any?>): T =
  Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, method, args ->
    when (method.name) {
      "hashCode" -> System.identityHashCode(proxy)
      "equals" -> proxy === args?.get(0)
      "toString" -> T::class.simpleName
      else -> answers.toMap().getOrElse(method.name) { error("unexpected call ${method.name}") }
    }
  } as T

class ChatAnswerTest {
  /**
   * Runs [block] against a chat worker built as the program builds it, signed out, whose gateway then becomes the
   * local one at [answer]: each `llm/chat` request body gets the lines [answer] gives for it. Returns the requests.
   */
  private fun withChat(answer: (String) -> String, block: suspend CoroutineScope.() -> Unit): List<String> {
    val requests = mutableListOf<String>()
    val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
      createContext("/llm/profiles") { exchange ->
        val body = """[{"id":"openai-gpt-4o","display":"GPT-4o","provider":{"id":"openai","display":"OpenAI"}}]""".toByteArray()
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
      }
      createContext("/llm/chat") { exchange ->
        val request = exchange.requestBody.readBytes().decodeToString()
        synchronized(requests) { requests += request }
        val body = answer(request).toByteArray()
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
      }
      start()
    }
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    try {
      val types = listOf(
        WallClockEntity, ChatSessionEntity, ChatStorageEntity, ChatLoadMarkerEntity, ChatCommonStateEntity,
        ChatInternalStateEntity, ChatTransientStateEntity, ChatMigrationEntity, ChatRecordEntity,
        LlmToolEntity, LlmFunctionEntity, LlmFunctionInfoEntity, LlmToolInteractiveRequestEntity,
      )
      val rhizome = Files.createTempDirectory("chat")
      val kernel = initializeKernel(scope, false, types, rhizome)
      val work = CoroutineScope(kernel + SupervisorJob(scope.coroutineContext.job))
      val noAccount = MutableStateFlow(null)
      val accounts = fake<AccountManager>("getProviders" to MutableStateFlow(listOf(
        fake<JetBrainsAccountProvider>("getActiveAccount" to noAccount),
        fake<ToolboxEnterpriseAccountProvider>("getActiveAccount" to noAccount),
      )))
      LlmEndpointsCollector(listOf(TestFunc()), work)
      ChatWorkerImpl(I18n(Locale.ENGLISH), fake(), fake(), fake(), accounts, fake(), fake(), Clock.System, rhizome, work)
      runBlocking(kernel) {
        withTimeout(10.seconds) {
          // Signed out, the chat asks to log in; a gateway that becomes available then answers.
          while (ChatTransientStateEntity.singleOrNull()?.gatewayState !is AIGatewayVisibleState.Unavailable) delay(20)
          while (ChatInternalStateEntity.singleOrNull()?.worker == null) delay(20)
        }
        noOpChatWorker(LoadingState.Loaded(GrazieClientGateway.create("http://localhost:${server.address.port}", "secret")))
        assertEquals(AIGatewayVisibleState.Available(listOf(NewChatState.DEFAULT.llm)), ChatTransientStateEntity.single().gatewayState)
        withTimeout(30.seconds) { block() }
      }
      return synchronized(requests) { requests.toList() }
    }
    finally {
      server.stop(0)
      runBlocking { scope.coroutineContext.job.cancelAndJoin() }
    }
  }

  private fun text(vararg pieces: String) = pieces.joinToString("") { "{\"type\":\"text\",\"content\":\"$it\"}\n" }

  @Test
  fun `a new chat's message is answered through the gateway, stored, and the chat named`() {
    val requests = withChat({ text("Hello, ", "world") }) {
      val session = change { createNewChatBody(NewChatState.DEFAULT.llm, "Say hello") }
      while (session.title == null) delay(50)
      assertEquals("Hello, world", session.title)
      assertEquals(ChatState.Idle, session.state)
      val messages = session.withLoadedContent { it.messages }
      assertEquals(listOf(ChatMessage.User(0, "Say hello"), ChatMessage.AssistantCompleted(1, "Hello, world")), messages)

      // An unused chat is unloaded into its file, and its history comes back with the next use.
      val marker = checkNotNull(ChatLoadMarkerEntity.find(session))
      unloadUnusedChat(marker to marker.requestCount, Duration.ZERO)
      while (ChatStorageEntity.findFor(session) != null) delay(20)
      assertEquals(messages, session.withLoadedContent { it.messages })
    }
    assertTrue("Say hello" in requests.first())
  }

  @Test
  fun `a function the model calls runs once the user accepts its request, and its result goes back to the model`() {
    val requests = withChat({ request ->
      when {
        "function_result" in request -> text("It said 42")
        else -> "{\"type\":\"function\",\"name\":\"Toolbox_test_func\",\"id\":\"c1\",\"content\":\"{}\"}\n"
      }
    }) {
      val session = change { createNewChatBody(NewChatState.DEFAULT.llm, "Call the test function") }
      val storage = checkNotNull(ChatStorageEntity.findFor(session))
      var request: ChatMessage.FunctionInteractiveRequest? = null
      while (request == null) {
        request = storage.messages.filterIsInstance<ChatMessage.FunctionInteractiveRequest>().firstOrNull()
        delay(20)
      }
      val fields = (request.state as InteractiveRequestState.Requested).fields.map { field ->
        field to when (field.fieldId) {
          "show_progress" -> RequestedFieldValue.BooleanValue(false)
          "return_type" -> RequestedFieldValue.StringValue("SuccessValue")
          "returned_text" -> RequestedFieldValue.StringValue("42")
          else -> RequestedFieldValue.IntValue(0)
        }
      }
      change { storage.updateInteractiveRequest(request.id) { it.copy(state = InteractiveRequestState.Accepted(fields)) } }
      while ((storage.messages.lastOrNull() as? ChatMessage.AssistantCompleted)?.text != "It said 42") delay(20)
      assertEquals(FunctionResponseEvent.TextResponseEvent("42"), storage.messages.filterIsInstance<ChatMessage.FunctionResponse>().single().state)
      assertEquals(ChatState.Idle, session.state)
    }
    assertTrue("42" in requests[1])
  }
}
