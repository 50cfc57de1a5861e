/*
 * A serializable, typed page identifier whose equality and hashing come from the wrapped string.
 */
package com.jetbrains.toolbox.ui.layout.models

import kotlinx.serialization.Serializable

@Serializable
data class PageId(private val id: String)
