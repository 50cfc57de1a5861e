/*
 * Keeps account providers and their accounts in sync with a JSON file on disk, and routes login
 * redirects to the providers. Two lock-free helpers replace an account or a provider by id in a
 * state flow, using a compare-and-set retry loop. At construction the manager reads the file once
 * and lets each provider pick its accounts. After that, it saves the merged list of all providers'
 * accounts on every later change.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass
import org.tinylog.kotlin.Logger
import java.net.URI
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText

/**
 * The loop retries until no other writer changed the list in between, and the replaced account
 * moves to the end: [a, b, c] updated with b gives [a, c, b].
 */
fun <TAccount : Account> MutableStateFlow<List<TAccount>>.updateInPlace(updatedAccount: TAccount): MutableStateFlow<List<TAccount>> {
    var prevValue: List<TAccount>
    var nextValue: List<TAccount>

    do {
        prevValue = this.value
        nextValue = prevValue.filterNot { it.id == updatedAccount.id } + updatedAccount
    } while (!compareAndSet(prevValue, nextValue))
    return this
}

fun <TAccount : Account> MutableStateFlow<List<AccountProvider<TAccount>>>.updateInPlace(updatedProvider: AccountProvider<TAccount>): MutableStateFlow<List<AccountProvider<TAccount>>> {
    var prevValue: List<AccountProvider<TAccount>>
    var nextValue: List<AccountProvider<TAccount>>

    do {
        prevValue = this.value
        // Unlike the account helper, this puts the updated provider first: [p, q] updated with q
        // gives [q, p].
        nextValue = listOf(updatedProvider) +  prevValue.filterNot { it.id == updatedProvider.id }
    } while (!compareAndSet(prevValue, nextValue))
    return this
}

/** The accounts file holds every provider's accounts as one list, each tagged with its type. */
internal val accountsJson = Json {
    ignoreUnknownKeys = true
    serializersModule = SerializersModule {
        polymorphic(Account::class) {
            subclass(JetBrainsAccount::class)
            subclass(GoogleAccount::class)
            subclass(ToolboxEnterpriseAccount::class)
            subclass(SpaceAccount::class)
            subclass(JBAIAccount::class)
        }
    }
}

/**
 * Loads the stored accounts into their providers at start, writes them back whenever one changes, and hands each
 * jetbrains:// login redirect to the provider that claims it.
 */
class AccountManagerImpl(
    private val accountsFile: Path?,
    providers: List<AccountProvider<*>>,
    coroutineScope: CoroutineScope,
) : AccountManager {
    private val _providers = MutableStateFlow<List<AccountProvider<out Account>>>(providers)
    override val providers: StateFlow<List<AccountProvider<out Account>>> = _providers

    init {
        val stored = load()
        providers.forEach { it.tryLoadAccounts(stored) }
        // drop(1) skips the first combined value, so loading does not rewrite the file at once.
        // combine emits only after every provider's flow has a value.
        coroutineScope.launch {
            combine(providers.map { it.accounts }) { lists -> lists.flatMap { it } }
                .drop(1)
                .collect { save(it) }
        }
    }

    private fun load(): List<Account> {
        // A null path or a missing file means there are no stored accounts. A file that fails to
        // parse is logged and also treated as empty.
        val file = accountsFile?.takeIf { it.exists() } ?: return emptyList()
        return try {
            accountsJson.decodeFromString(ListSerializer(PolymorphicSerializer(Account::class)), file.readText())
        } catch (e: Exception) {
            Logger.warn(e) { "Stored accounts cannot be read from $file" }
            emptyList()
        }
    }

    private fun save(accounts: List<Account>) {
        val file = accountsFile ?: return
        try {
            // Write failures are logged, not thrown, so the collecting coroutine keeps running for
            // later changes.
            file.parent?.createDirectories()
            file.writeText(accountsJson.encodeToString(ListSerializer(PolymorphicSerializer(Account::class)), accounts))
        } catch (e: Exception) {
            Logger.error(e) { "Accounts cannot be written to $file" }
        }
    }

    override suspend fun canHandle(uri: URI): Boolean = _providers.value.any { it.canHandle(uri) }

    /**
     * Only the first matching provider in list order handles the URI. If none matches, the call
     * does nothing.
     */
    override suspend fun handle(uri: URI) {
        _providers.value.firstOrNull { it.canHandle(uri) }?.handle(uri)
    }
}
