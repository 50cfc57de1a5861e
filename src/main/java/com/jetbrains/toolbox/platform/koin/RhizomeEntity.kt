package com.jetbrains.toolbox.platform.koin

import com.jetbrains.rhizomedb.EntityType
import org.koin.core.module.Module
import org.koin.core.qualifier.TypeQualifier

/** Registers an entity type for the kernel, under its own type as qualifier so that many can stand side by side. */
inline fun <reified T : EntityType<*>> Module.rhizomeEntity(type: T) {
  single<EntityType<*>>(TypeQualifier(T::class)) { type }
}
