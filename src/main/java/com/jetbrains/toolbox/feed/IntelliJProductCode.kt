package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

/**
 * The product code of an IDE as the feed gives it.
 */
@Serializable
@JvmInline
value class IntelliJProductCode(val code: String)
