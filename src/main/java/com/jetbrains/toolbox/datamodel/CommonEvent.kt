/*
 * Models an event as a sealed type with two variants, a counter and a boolean state, each carrying
 * an id and a replaceable JSON payload.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable(CommonEventSerializer::class)
sealed class CommonEvent {

    /**
     * Declared var, so the payload can be swapped after construction; both variants default it to
     * an empty object.
     */
    abstract var data: JsonObject

    abstract val id: String

    @Serializable
    data class CountEvent(override val id: String, override var data: JsonObject = JsonObject(emptyMap()), val count: Int = 1) : CommonEvent()

    @Serializable
    data class StateEvent(override val id: String, override var data: JsonObject = JsonObject(emptyMap()), val state: Boolean = true) : CommonEvent()
}
