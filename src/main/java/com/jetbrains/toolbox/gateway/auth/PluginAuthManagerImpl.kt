/*
 * Exposes a plugin-facing auth manager over a PluginAccountProviderImpl, converting internal
 * accounts, tokens, configs and events to and from the plugin API types. Accounts persist as a
 * JSON file at accountsPath. At construction, one coroutine loads the file into the provider and
 * then rewrites it whenever the provider's account list changes; a Mutex keeps loads and writes
 * from overlapping. A second coroutine maps provider auth events into the public events flow.
 * Calls that need the network run inside downloadManager.withSession, and getToken turns internal
 * connectivity and login-required exceptions into the plugin API's exceptions.
 */
package com.jetbrains.toolbox.gateway.auth

import com.jetbrains.toolbox.accounts.LoginRequiredException
import com.jetbrains.toolbox.accounts.NetworkConnectivityException
import com.jetbrains.toolbox.accounts.PluginAccountWrapper
import com.jetbrains.toolbox.accounts.PluginSecureToken
import com.jetbrains.toolbox.api.core.auth.Account
import com.jetbrains.toolbox.api.core.auth.AccountWithStatus
import com.jetbrains.toolbox.api.core.auth.AuthEvent
import com.jetbrains.toolbox.api.core.auth.LoginException
import com.jetbrains.toolbox.api.core.auth.NetworkException
import com.jetbrains.toolbox.api.core.auth.OAuthToken
import com.jetbrains.toolbox.api.core.auth.PluginAuthManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.withSession
import java.net.URI
import kotlin.io.use
import kotlin.jvm.kotlin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

/**
 * Only login and logout have plugin counterparts; the other three kinds map to null, and the
 * forwarding flow in init drops them.
 */
internal fun com.jetbrains.toolbox.accounts.AuthEvent.toPluginAuthEvent(): AuthEvent? {
    return when (this) {
        is com.jetbrains.toolbox.accounts.AuthEvent.LoggedIn -> AuthEvent(account.id, AuthEvent.Type.LOGIN)
        is com.jetbrains.toolbox.accounts.AuthEvent.LoggedOut -> AuthEvent(account.id, AuthEvent.Type.LOGOUT)
        is com.jetbrains.toolbox.accounts.AuthEvent.Rejected -> null
        is com.jetbrains.toolbox.accounts.AuthEvent.MalformedToken -> null
        is com.jetbrains.toolbox.accounts.AuthEvent.ExtraAccountsRemoved -> null
    }
}

/**
 * Gives the plugin its own account object together with the wrapper's expired flag.
 */
internal fun <A : Account> PluginAccountWrapper<A>.toAccountWithStatus(): AccountWithStatus<A> {
    return AccountWithStatus(
        javaPluginAccount,
        expired,
    )
}

/**
 * The plugin receives only the authorization header, not the internal token object.
 */
internal fun PluginSecureToken.toExternal(): PluginTokenWrapper {
    return PluginTokenWrapper(authorizationHeader)
}

/**
 * The plugin receives the login request without the program's own fields (redirect, manual, request id).
 */
internal fun com.jetbrains.toolbox.accounts.AuthConfiguration.toExternal(): com.jetbrains.toolbox.api.core.auth.AuthConfiguration {
    // The arguments are positional, so their order must match the constructor's parameter order;
    // the redirect URL is not passed on.
    return com.jetbrains.toolbox.api.core.auth.AuthConfiguration(
        authParams, tokenParams, authUrl, tokenUrl, baseUrl, authorization,
        codeChallengeParamName, codeChallengeMethod, verifierParamName,
    )
}

internal class PluginAuthManagerImpl<A : Account, LoginConfiguration>(
  private val accountProvider: PluginAccountProviderImpl<A, LoginConfiguration>,
  private val clazz: Class<A>,
  private val accountsPath: Path,
  private val fileSystem: FileSystem,
  private val accountSerializer: KSerializer<A>,
  private val downloadManager: DownloadManager,
  private val coroutineScope: CoroutineScope
) : PluginAuthManager<A, LoginConfiguration> {
  /**
   * With no replay and no extra buffer, late subscribers miss earlier events, and emit suspends
   * until every current subscriber has taken the event.
   */
  override val events = MutableSharedFlow<AuthEvent>(replay = 0, extraBufferCapacity = 0)

  /**
   * Decoding is tolerant, so unknown keys and lenient syntax do not fail a load. The contextual
   * entry lets the plugin's serializer handle the account class inside the wrappers.
   */
  private val accountJson = Json {
    ignoreUnknownKeys = true
    isLenient = true
    prettyPrint = true
    encodeDefaults = true
    serializersModule = SerializersModule {
      contextual(clazz.kotlin, accountSerializer)
    }
  }

  /**
   * The root object of the accounts file; if the accounts field is missing, it decodes to an empty
   * list.
   */
  @Serializable
  private data class AccountsJson<A : Account>(val accounts: List<PluginAccountWrapper<out A>> = emptyList())

  /**
   * A missing file, empty contents, or any read or decode error all yield an empty list; errors
   * are logged, so a broken file leaves no accounts instead of failing the load.
   */
  private fun loadAccountsJson(): AccountsJson<A> {
    return try {
      if (!fileSystem.exists(accountsPath)) {
        return AccountsJson()
      }
      fileSystem.source(accountsPath).buffer().use { source ->
        val json = source.readUtf8()
        if (json.isEmpty()) {
          return AccountsJson()
        }
        accountJson.decodeFromString(AccountsJson.serializer(accountSerializer), json)
      }
    } catch (e: Exception) {
      Logger.warn(e, "Failed to load user accounts")
      AccountsJson()
    }
  }

  /**
   * Serializes loading and storing so the file is never read and written at the same time.
   */
  private val accountFileMutex = Mutex()

  /**
   * The whole read-then-hand-over runs under the lock, so no store can write the file in between.
   */
  private suspend fun loadAccounts() {
    accountFileMutex.withLock {
      val accounts = loadAccountsJson().accounts
      accountProvider.tryLoadAccounts(accounts)
    }
  }

  private suspend fun storeAccounts(accounts: List<PluginAccountWrapper<out A>>) {
    try {
      accountFileMutex.withLock {
        // Skips creating a file just to hold nothing. If the file exists, an empty list is still
        // written, which overwrites the old accounts.
        if (accounts.isEmpty() && !fileSystem.exists(accountsPath)) {
          Logger.info("No accounts exist and accounts file is empty")
          return
        }
        // Logs only each account's class name and id.
        Logger.info("Storing accounts: ${accounts.joinToString { "[${it::class.simpleName}] ${it.id}" }}")
        val json =
          accountJson.encodeToString(AccountsJson.serializer(accountSerializer), AccountsJson(accounts))
        // The sink writes the file from the start, replacing its previous contents with the full
        // list.
        fileSystem.sink(accountsPath).buffer().use { sink ->
          sink.writeUtf8(json)
        }
      }
    } catch (e: Exception) {
      Logger.warn(e, "Failed to store user accounts")
    }
  }

  /**
   * Maps a snapshot of the provider's current account list; later changes are not reflected in it.
   */
  override fun getAccountsWithStatus(): List<AccountWithStatus<A>> {
    return accountProvider.accounts.value
      .map { it.toAccountWithStatus() }
      .toMutableList()
  }

  override fun initiateLogin(loginConfiguration: LoginConfiguration): String {
    return accountProvider.initiateLogin(loginConfiguration)
  }

  override fun getAccountWithStatus(accountId: String): AccountWithStatus<A>? {
    val account = accountProvider.getAccount(accountId)
    return account?.toAccountWithStatus()
  }

  /**
   * Fire-and-forget: this returns before the logout has finished.
   */
  override fun logout(accountId: String) {
    coroutineScope.launch { accountProvider.logout(accountId) }
  }

  /**
   * Other exception types pass through unchanged. Only these two are translated, so plugins can
   * tell an offline failure from a required re-login.
   */
  override suspend fun getToken(accountId: String, forceRefresh: Boolean): OAuthToken? {
    try {
      return downloadManager.withSession {
        PluginTokenWrapper(accountProvider.getAuth(accountId, forceRefresh).header)
      }
    } catch (e: NetworkConnectivityException) {
      throw NetworkException(e)
    } catch (e: LoginRequiredException) {
      throw LoginException(e)
    }
  }

  /**
   * Blocks the calling thread until the suspending check finishes; canProcess does the same check
   * without blocking.
   */
  @Deprecated("Deprecated in supertype")
  override fun canHandle(uri: URI): Boolean {
    return runBlocking {
      accountProvider.canHandle(uri)
    }
  }

  override suspend fun canProcess(uri: URI): Boolean? {
    return accountProvider.canHandle(uri)
  }

  override suspend fun handle(uri: URI) {
    return downloadManager.withSession {
      accountProvider.handle(uri)
    }
  }

  override suspend fun login(config: LoginConfiguration, code: String): Boolean? {
    return downloadManager.withSession {
      accountProvider.login(config, code)
    }
  }

  init {
    // Load persisted accounts, then persist every later change of the account list
    coroutineScope.launch {
      loadAccounts()
      // Collection starts only after loading, so the file is read before it is first rewritten.
      // With collectLatest, a newer list cancels a store of an older list that is still pending.
      accountProvider.accounts.collectLatest(::storeAccounts)
    }

    // Forward provider auth events, mapped to plugin auth events, to the public event flow
    coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
      flow {
        accountProvider.authEvent.collect {
          it.toPluginAuthEvent()?.let { authEvent ->
            emit(authEvent)
          }
        }
      }
        .collect { events.emit(it) }
    }
  }
}
