package com.jetbrains.app.keychain.koin

import com.jetbrains.app.keychain.Keychain
import com.jetbrains.app.keychain.handleSecrets
import kotlinx.coroutines.CoroutineScope
import org.koin.core.qualifier.named
import org.koin.dsl.module

/** Keeps the secret entities and the keychain in step for the life of the program. */
val appKeychainModule = module {
  single(named("appKeychainSecrets"), createdAtStart = true) {
    get<CoroutineScope>().handleSecrets(get<Keychain>())
  }
}
