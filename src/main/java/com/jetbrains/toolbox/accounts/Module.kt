/*
 * Koin modules wire the accounts feature. The Keychain singleton opens the backend that
 * selectBackend picks from the data directory, the stored preference and a 1.5-second timeout,
 * then saves that backend's name as the new preference. AppKeychain wraps that same instance.
 * accountsModule joins lazily created bindings with one singleton that is built at container
 * start.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.app.keychain.Keychain as AppKeychain
import com.jetbrains.keychain.KeychainBackend
import com.jetbrains.keychain.selectBackend
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.accounts.keychain.KeychainImpl
import com.jetbrains.toolbox.accounts.keychain.ToolboxToAppKeychainAdapter
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.oauth.SecurityCodeProvider
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.settings.StorageManager

import kotlinx.coroutines.flow.update

import org.koin.core.qualifier.named
import org.koin.dsl.module
import kotlin.time.DurationUnit
import kotlin.time.toDuration

val keychainModule = module {
    single<Keychain> {
        val storageManager = get<StorageManager>()
        val toolboxDataDir = get<WellKnownPaths>().toolboxDataLocation.toFile()
        val preferredKeychain = storageManager.storage.value.preferredKeychain
        val timeout = 1.5.toDuration(DurationUnit.SECONDS)
        val backend: KeychainBackend = selectBackend(toolboxDataDir, preferredKeychain, timeout)
        // Persist the backend that was actually selected
        storageManager.storage.update { it.copy(preferredKeychain = backend.name) }
        KeychainImpl(backend)
    }
    single<AppKeychain> {
        ToolboxToAppKeychainAdapter(get<Keychain>())
    }
}

private val lazyAccountsModule = module {
    includes(keychainModule)
    factory { SecurityCodeProvider() }
    factory { ClientProvider(get(), get()) }
    // getOrNull passes null when no "accounts" binding exists, instead of failing resolution. The container binds
    // the file as an okio path.
    single<AccountManager> { AccountManagerImpl(getOrNull<okio.Path>(named("accounts"))?.toNioPath(), getAll(), get()) }
    // The same AccountManager instance is also exposed as a ProtocolHandler, under a qualifier
    // derived from the AccountManager type.
    single<ProtocolHandler>(named<AccountManager>()) { get<AccountManager>() }
}

private val eagerAccountsModule = module {
    // createdAtStart builds this when the container starts. That also resolves its four get()
    // dependencies early instead of on first use.
    single(createdAtStart = true) {
        AccountStatsAndNotifications(get(), get(), get(), get())
    }
}

val accountsModule = module {
    includes(lazyAccountsModule)
    includes(eagerAccountsModule)
}
