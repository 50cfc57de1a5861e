/*
 * Registers the six chat entity types with Koin, each as a singleton `EntityType<*>`. Every
 * registration has the same bound type, so each is told apart by a `TypeQualifier` of its own
 * companion class. Code that resolves them needs that qualifier to get one particular type.
 */
package com.jetbrains.toolbox.ai.chat.common

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.ai.chat.entities.ChatCommonStateEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatLoadMarkerEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatMigrationEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatSessionEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatTransientStateEntity
import org.koin.core.module.Module
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

/** The chat entities that the worker and the chat windows both read and write. */
val aiChatCommonModule: Module = module {
  // Without the qualifier these six definitions of `EntityType<*>` would collide under one key;
  // the companion class makes each key unique.
  single<EntityType<*>>(TypeQualifier(ChatCommonStateEntity.Companion::class)) { ChatCommonStateEntity }
  single<EntityType<*>>(TypeQualifier(ChatSessionEntity.Companion::class)) { ChatSessionEntity }
  single<EntityType<*>>(TypeQualifier(ChatStorageEntity.Companion::class)) { ChatStorageEntity }
  single<EntityType<*>>(TypeQualifier(ChatLoadMarkerEntity.Companion::class)) { ChatLoadMarkerEntity }
  single<EntityType<*>>(TypeQualifier(ChatMigrationEntity.Companion::class)) { ChatMigrationEntity }
  single<EntityType<*>>(TypeQualifier(ChatTransientStateEntity.Companion::class)) { ChatTransientStateEntity }
}
