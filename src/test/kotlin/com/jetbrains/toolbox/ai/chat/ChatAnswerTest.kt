/*
 * Runs the chat worker against a local AI gateway and a kernel of chat entities kept under a temp
 * folder, with accounts, auth and settings replaced by proxy fakes. withWorker starts the gateway
 * and the kernel and lets the caller build a worker on a child scope. It then waits until the
 * transient chat state shows the gateway as available with exactly one model, and runs the test
 * body inside the kernel. The tests cover a token exchange for a licensed account, a chat that is
 * answered, named, unloaded and reloaded, a function call held until the user accepts it, and the
 * ordering of interactive requests.
 */
package com.jetbrains.toolbox.ai.chat

import ai.grazie.api.gateway.server.LocalAiGateway
import com.jetbrains.app.keychain.LookupResult
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.AuthToken
import com.jetbrains.toolbox.accounts.JBAIAccount
import com.jetbrains.toolbox.accounts.JBAIToken
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.jbai.JetBrainsAITokenRefresher
import com.jetbrains.toolbox.ai.chat.llm.LLMPointer
import com.jetbrains.toolbox.enterprise.rest.AiServiceV2
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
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
import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.licensing.LicenseCollectionImpl
import com.jetbrains.toolbox.licensing.LicenseInfoProvider
import com.jetbrains.toolbox.platform.llm.endpoints.interactiveRequests.RequestedFieldValue
import com.jetbrains.toolbox.platform.llm.endpoints.interactiveRequests.InteractiveRequestState
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmToolInteractiveRequestEntity
import com.jetbrains.toolbox.platform.llm.endpoints.TestFunc
import com.jetbrains.toolbox.platform.llm.endpoints.LlmEndpointsCollector
import com.jetbrains.toolbox.ai.chat.message.FunctionResponseEvent
import com.jetbrains.toolbox.ai.chat.state.AIGatewayVisibleState
import com.jetbrains.toolbox.ai.chat.ui.createNewChatBody
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmFunctionEntity
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmFunctionInfoEntity
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmToolEntity
import com.jetbrains.toolbox.rhizome.WallClockEntity
import com.jetbrains.toolbox.rhizome.initializeKernel
import com.jetbrains.toolbox.settings.InternalSettings
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.licensing.JBALicenseInfo
import com.jetbrains.toolbox.tools.model.licensing.ProductIdBySalesCode
import fleet.kernel.change
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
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

class ChatAnswerTest {
  /**
   * Runs [block] against a chat worker built as the program builds it, signed in to an organisation whose AI service
   * is the local gateway stand-in, with the model that gateway offers.
   */
  private fun withChat(block: suspend CoroutineScope.(LLMPointer) -> Unit) = withWorker({ gatewayUrl, rhizome, work ->
    val account = ToolboxEnterpriseAccount("e1", "Ann", "ann@org.test", "http://localhost")
    // Of the two providers, only the enterprise one has an active account.
    val accounts = fake<AccountManager>("getProviders" to MutableStateFlow(listOf(
      fake<JetBrainsAccountProvider>("getActiveAccount" to MutableStateFlow(null)),
      fake<ToolboxEnterpriseAccountProvider>("getActiveAccount" to MutableStateFlow(account)),
    )))
    // Every get answers the same bearer token for the enterprise account.
    val enterpriseAuth = fake<AuthManager<ToolboxEnterpriseAccount, OAuthSecureToken>>("get" to LookupResult.Found(AuthToken("Bearer secret", null)))
    // The organisation's AI service points at the local gateway's URL.
    val organisation = fake<EnterpriseToolOptionsProvider>("getService" to AiServiceV2(gatewayUrl))
    // Collects the endpoints of TestFunc on the same scope as the worker.
    LlmEndpointsCollector(listOf(TestFunc()), work)
    // The fakes given no answers fail on any call except equals, hashCode and toString, so the
    // worker must not use them on this path.
    ChatWorkerImpl(I18n(Locale.ENGLISH), fake(), fake(), fake(), accounts, enterpriseAuth, organisation, Clock.System, fake(), rhizome, work)
  }, block)

  /**
   * Starts the local gateway stand-in and the chat's kernel, has [startWorker] build a chat worker for the gateway's URL
   * with the kernel's folder and scope, and runs [block] once the worker offers the model that the gateway offers.
   */
  private fun withWorker(
    startWorker: (gatewayUrl: String, rhizome: Path, work: CoroutineScope) -> Unit,
    block: suspend CoroutineScope.(LLMPointer) -> Unit,
  ) {
    val gateway = LocalAiGateway()
    // The SupervisorJob keeps one failing child from cancelling its siblings; the whole tree is
    // cancelled and joined in the finally block.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    try {
      // These are the entity types the kernel is initialised with, covering the clock, the chat
      // entities and the tool entities the tests read and create.
      val types = listOf(
        WallClockEntity, ChatSessionEntity, ChatStorageEntity, ChatLoadMarkerEntity, ChatCommonStateEntity,
        ChatInternalStateEntity, ChatTransientStateEntity, ChatMigrationEntity, ChatRecordEntity,
        LlmToolEntity, LlmFunctionEntity, LlmFunctionInfoEntity, LlmToolInteractiveRequestEntity,
      )
      val rhizome = Files.createTempDirectory("chat")
      val kernel = initializeKernel(scope, false, types, rhizome)
      // The worker's scope runs on the kernel's context with a job that is a child of the outer
      // scope, so cancelling the outer scope also stops the worker.
      startWorker(gateway.url, rhizome, CoroutineScope(kernel + SupervisorJob(scope.coroutineContext.job)))
      // Runs on the kernel's context so that entity lookups such as singleOrNull work inside the
      // body.
      runBlocking(kernel) {
        val llm = withTimeout(10.seconds) {
          // Polls every 20 ms until the gateway state is Available; single then fails the test
          // unless exactly one model profile is offered.
          while (ChatTransientStateEntity.singleOrNull()?.gatewayState !is AIGatewayVisibleState.Available) delay(20)
          (ChatTransientStateEntity.single().gatewayState as AIGatewayVisibleState.Available).profiles.single()
        }
        assertEquals("local", llm.id)
        withTimeout(30.seconds) { block(llm) }
      }
    }
    finally {
      gateway.close()
      // Runs after the gateway is closed and waits until the worker and kernel have finished
      // cancelling before the test returns.
      runBlocking { scope.coroutineContext.job.cancelAndJoin() }
    }
  }

  @Test
  fun `with an AI licence, the account's ID token is exchanged at the gateway for a token that reaches its models`() {
    val now = Clock.System.now()
    // Written by the worker's thread; the worker stores the token just after it shows the gateway's models.
    val stored = AtomicReference<JBAIToken?>()
    withWorker({ gatewayUrl, rhizome, work ->
      val account = JetBrainsAccount("a1", "Ann", email = "ann@example.org")
      // The id token's first part is fixed text, its payload holds only sub, and its signature
      // part is empty.
      val idToken = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString("""{"sub":"a1"}""".toByteArray()) + "."
      val jba = fake<JetBrainsAccountProvider>(
        "getActiveAccount" to MutableStateFlow(account),
        "getAuth" to AuthToken("Bearer account-token", null, idToken),
      )
      val accounts = fake<AccountManager>("getProviders" to MutableStateFlow(listOf(
        jba, fake<ToolboxEnterpriseAccountProvider>("getActiveAccount" to MutableStateFlow(null)),
      )))
      // The licence the account server would list; the program checks it before it asks the gateway.
      val aiLicence = JBALicenseInfo("AI Pro", true, now + 30.days, listOf(ProductIdBySalesCode("AIP")), "L-1", ProductIdBySalesCode("AIP"))
      // The licence collection holds only that licence, which is valid for 30 more days.
      val licensing = fake<LicenseInfoProvider>("getLicenseCollection" to MutableStateFlow(LicenseCollectionImpl(listOf(aiLicence))))
      val settings = fake<SettingsManager>("getSettings" to MutableStateFlow(SelfSettings(internal = InternalSettings(aiGatewayUrl = gatewayUrl))))
      // Keeps the last stored token: get finds nothing until store has run, and then answers with
      // that token.
      val aiAuth = fake<AuthManager<JBAIAccount, JBAIToken>> { name, args ->
        when (name) {
          "get" -> stored.get()?.let { LookupResult.Found(it.toAuthToken()) } ?: LookupResult.NotFound("none")
          "store" -> { stored.set(args[1] as JBAIToken); Unit }
          else -> error("unexpected call $name")
        }
      }
      // The refresher is given the account provider and the settings that carry the gateway's URL.
      val tokens = JetBrainsAITokenRefresher(jba, fake(), settings)
      ChatWorkerImpl(I18n(Locale.ENGLISH), aiAuth, tokens, licensing, accounts, fake(), fake(), Clock.System, settings, rhizome, work)
    }) {
      // The gateway's token is kept until the expiry it carries.
      while (stored.get() == null) delay(20)
      assertTrue(checkNotNull(stored.get()).expiresAt > now)
    }
  }

  @Test
  fun `a new chat's message is answered through the gateway, stored, and the chat named`() {
    withChat { llm ->
      val session = change { createNewChatBody(llm, "Say hello") }
      // The title appears only once the worker has answered and named the chat; the 30-second
      // limit in withWorker bounds this wait.
      while (session.title == null) delay(50)
      // The model answers with the words of the message, so the name it gives the chat is the first message.
      assertEquals("Say hello", session.title)
      assertEquals(ChatState.Idle, session.state)
      val messages = session.withLoadedContent { it.messages }
      assertEquals(listOf(ChatMessage.User(0, "Say hello"), ChatMessage.AssistantCompleted(1, "Say hello")), messages)

      // An unused chat is unloaded into its file, and its history comes back with the next use.
      val marker = checkNotNull(ChatLoadMarkerEntity.find(session))
      // A zero idle time makes the chat count as unused at once; the pair holds the marker and its
      // current request count.
      unloadUnusedChat(marker to marker.requestCount, Duration.ZERO)
      // The storage entity goes away once the chat's content has been written out.
      while (ChatStorageEntity.findFor(session) != null) delay(20)
      assertEquals(messages, session.withLoadedContent { it.messages })
    }
  }

  @Test
  fun `a function the model calls runs once the user accepts its request, and its result goes back to the model`() {
    withChat { llm ->
      val session = change { createNewChatBody(llm, "Call Toolbox_test_func") }
      val storage = checkNotNull(ChatStorageEntity.findFor(session))
      // Polls the stored messages until the model's call appears as a request the user must
      // answer.
      var request: ChatMessage.FunctionInteractiveRequest? = null
      while (request == null) {
        request = storage.messages.filterIsInstance<ChatMessage.FunctionInteractiveRequest>().firstOrNull()
        delay(20)
      }
      // Answers each requested field: no progress, a success result whose text is 42, and 0 for
      // any other field.
      val fields = (request.state as InteractiveRequestState.Requested).fields.map { field ->
        field to when (field.fieldId) {
          "show_progress" -> RequestedFieldValue.BooleanValue(false)
          "return_type" -> RequestedFieldValue.StringValue("SuccessValue")
          "returned_text" -> RequestedFieldValue.StringValue("42")
          else -> RequestedFieldValue.IntValue(0)
        }
      }
      // Accepting the request lets the function run, and its result is sent back to the model.
      change { storage.updateInteractiveRequest(request.id) { it.copy(state = InteractiveRequestState.Accepted(fields)) } }
      // Waits until the last message is the model's completed answer, with the text 42 taken from
      // the function's result.
      while ((storage.messages.lastOrNull() as? ChatMessage.AssistantCompleted)?.text != "42") delay(20)
      assertEquals(FunctionResponseEvent.TextResponseEvent("42"), storage.messages.filterIsInstance<ChatMessage.FunctionResponse>().single().state)
      assertEquals(ChatState.Idle, session.state)
    }
  }

  @Test
  fun `answering the first of two requests keeps both in their places in the chat`() {
    withChat { llm ->
      // The model called two functions, and each asks the user before it runs.
      val storage = change {
        // Builds the chat directly, without any model call, so only the order of the requests is
        // under test.
        val storage = ChatStorageEntity.new(ChatSessionEntity.new(llm))
        for (id in listOf("first", "second")) {
          // appendRawMessage hands each new message its position, so first gets 0 and second gets
          // 1.
          storage.appendRawMessage { ChatMessage.FunctionInteractiveRequest(it, id, "Run $id?", InteractiveRequestState.Requested(emptyList())) }
        }
        storage
      }
      // Rejecting the first request must not move it behind the second or renumber either one.
      change { storage.updateInteractiveRequest("first") { it.copy(state = InteractiveRequestState.Rejected) } }
      val requests = storage.messages.map { it as ChatMessage.FunctionInteractiveRequest }
      assertEquals(listOf("first" to 0, "second" to 1), requests.map { it.id to it.order })
    }
  }
}
