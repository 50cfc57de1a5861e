/*
 * Defines the Koin module for AI chat: it pulls in the common chat bindings, registers two Rhizome
 * entity types, and eagerly builds one ChatWorkerImpl from account, auth, licensing, settings,
 * clock, storage-path and coroutine-scope dependencies resolved from other modules.
 */
package com.jetbrains.toolbox.ai.chat

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.JBAIAccount
import com.jetbrains.toolbox.accounts.JBAIToken
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.JBAIAccountProvider
import com.jetbrains.toolbox.ai.chat.common.aiChatCommonModule
import com.jetbrains.toolbox.ai.chat.entities.ChatInternalStateEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatRecordEntity
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.licensing.LicenseInfoProvider
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.module
import java.nio.file.Path

val chatModule = module {
  // Including aiChatCommonModule means loading chatModule alone also brings in the common chat
  // bindings.
  includes(aiChatCommonModule)

  // Rhizome entity types are registered as EntityType singletons keyed by their companion class
  single<EntityType<*>>(TypeQualifier(ChatInternalStateEntity.Companion::class)) {
    ChatInternalStateEntity
  }

  single<EntityType<*>>(TypeQualifier(ChatRecordEntity.Companion::class)) {
    ChatRecordEntity
  }

  // createdAtStart makes Koin build the worker when the container starts, not on first lookup, so
  // a missing dependency fails at startup.
  single(createdAtStart = true) {
    // The qualifiers are needed because the two AuthManager bindings differ only in generic
    // arguments, which Koin's type keys erase; "rhizome" picks one specific Path.
    ChatWorkerImpl(
      get<I18n>(),
      get<AuthManager<JBAIAccount, JBAIToken>>(named("jbai")),
      get<JBAIAccountProvider>(named("jbai")),
      get<LicenseInfoProvider>(),
      get<AccountManager>(),
      get<AuthManager<ToolboxEnterpriseAccount, OAuthSecureToken>>(named("enterprise")),
      get<EnterpriseToolOptionsProvider>(),
      get<Clock>(),
      get<SettingsManager>(),
      get<Path>(named("rhizome")),
      get<CoroutineScope>(),
    )
  }
}
