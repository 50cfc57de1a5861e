/*
 * Koin definitions that register the StringSecret entity type and start secret handling on the
 * injected coroutine scope with the injected Keychain.
 */
package com.jetbrains.toolbox.platform.keychain

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.Keychain

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import org.koin.core.module.Module
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.module

val platformKeychainModule: Module = module {
  single<EntityType<*>>(TypeQualifier(StringSecret.Companion::class)) { StringSecret }
  // createdAtStart makes Koin build this Job as soon as the container starts.
  single<Job>(named("keychainModuleCoroutines"), createdAtStart = true) {
    get<CoroutineScope>().handleSecrets(get<Keychain>())
  }
}
