/*
 * Bundles recorder, product and device strings with a list of Chunk records.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Generated serializer requires Chunk to be serializable as well.
 */
@Serializable
data class Metrics(
    val recorder: String,
    val product: String,
    val device: String,
    val records: List<Chunk>
)
