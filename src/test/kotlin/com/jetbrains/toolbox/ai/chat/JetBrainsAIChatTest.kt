package com.jetbrains.toolbox.ai.chat

import ai.grazie.api.gateway.server.LocalAiGateway
import com.jetbrains.app.keychain.LookupResult
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.AuthToken
import com.jetbrains.toolbox.accounts.JBAIAccount
import com.jetbrains.toolbox.accounts.JBAIToken
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.accounts.jbai.JetBrainsAITokenRefresher
import com.jetbrains.toolbox.ai.chat.entities.ChatCommonStateEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatInternalStateEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatLoadMarkerEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatMigrationEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatRecordEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatSessionEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatTransientStateEntity
import com.jetbrains.toolbox.ai.chat.state.AIGatewayVisibleState
import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.licensing.LicenseCollectionImpl
import com.jetbrains.toolbox.licensing.LicenseInfoProvider
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmFunctionEntity
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmFunctionInfoEntity
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmToolEntity
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmToolInteractiveRequestEntity
import com.jetbrains.toolbox.rhizome.WallClockEntity
import com.jetbrains.toolbox.rhizome.initializeKernel
import com.jetbrains.toolbox.settings.InternalSettings
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.licensing.JBALicenseInfo
import com.jetbrains.toolbox.tools.model.licensing.ProductIdBySalesCode
import java.nio.file.Files
import java.util.Base64
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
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

class JetBrainsAIChatTest {
  @Test
  fun `with an AI licence, the account's ID token is exchanged at the gateway for a token that reaches its models`() {
    val gateway = LocalAiGateway()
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
      val account = JetBrainsAccount("a1", "Ann", email = "ann@example.org")
      val idToken = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString("""{"sub":"a1"}""".toByteArray()) + "."
      val jba = fake<JetBrainsAccountProvider>(
        "getActiveAccount" to MutableStateFlow(account),
        "getAuth" to AuthToken("Bearer account-token", null, idToken),
      )
      val accounts = fake<AccountManager>("getProviders" to MutableStateFlow(listOf(
        jba, fake<ToolboxEnterpriseAccountProvider>("getActiveAccount" to MutableStateFlow(null)),
      )))
      // The licence the account server would list; the program checks it before it asks the gateway.
      val now = Clock.System.now()
      val aiLicence = JBALicenseInfo("AI Pro", true, now + 30.days, listOf(ProductIdBySalesCode("AIP")), "L-1", ProductIdBySalesCode("AIP"))
      val licensing = fake<LicenseInfoProvider>("getLicenseCollection" to MutableStateFlow(LicenseCollectionImpl(listOf(aiLicence))))
      val settings = fake<SettingsManager>("getSettings" to MutableStateFlow(SelfSettings(internal = InternalSettings(aiGatewayUrl = gateway.url))))
      var stored: JBAIToken? = null
      val aiAuth = fake<AuthManager<JBAIAccount, JBAIToken>> { name, args ->
        when (name) {
          "get" -> stored?.let { LookupResult.Found(it.toAuthToken()) } ?: LookupResult.NotFound("none")
          "store" -> { stored = args[1] as JBAIToken; Unit }
          else -> null
        }
      }
      val tokens = JetBrainsAITokenRefresher(jba, fake(), settings)
      ChatWorkerImpl(I18n(Locale.ENGLISH), aiAuth, tokens, licensing, accounts, fake(), fake(), Clock.System, settings, rhizome, work)
      runBlocking(kernel) {
        val state = withTimeout(10.seconds) {
          while (ChatTransientStateEntity.singleOrNull()?.gatewayState !is AIGatewayVisibleState.Available) delay(20)
          ChatTransientStateEntity.single().gatewayState as AIGatewayVisibleState.Available
        }
        assertEquals("local", state.profiles.single().id)
        // The gateway's token is kept until the expiry it carries.
        assertTrue(checkNotNull(stored).expiresAt > now)
      }
    } finally {
      gateway.close()
      runBlocking { scope.coroutineContext.job.cancelAndJoin() }
    }
  }
}
