@file:JvmName("AccountProviderImplKt")

package com.jetbrains.toolbox.accounts

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal fun Map<String, String>.toJsonObject(): JsonObject =
    this.entries.map { entry ->
        entry.key to JsonPrimitive(entry.value)
    }.toMap().let {
        JsonObject(it)
    }
