package com.jetbrains.toolbox.accounts.keychain

import com.jetbrains.app.keychain.LookupResult

// An empty string stands for "not found", null for "unavailable".
internal fun LookupResult<String>.toNullableString(): String? = when (this) {
    is LookupResult.Found -> value
    is LookupResult.NotFound -> ""
    is LookupResult.Unavailable -> null
}

/**
 * Inverse of toNullableString. A stored empty secret therefore reads back as NotFound, not Found.
 */
internal fun String?.toLookupResult(): LookupResult<String> = when {
    this == null -> LookupResult.Unavailable("unavailable")
    this == "" -> LookupResult.NotFound("not found")
    else -> LookupResult.Found(this)
}
