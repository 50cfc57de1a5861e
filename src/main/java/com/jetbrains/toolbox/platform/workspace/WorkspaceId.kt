/*
 * Wraps a UUID as a serializable workspace identifier. Its equality, hash code and string form all
 * come from that UUID.
 */
package com.jetbrains.toolbox.platform.workspace

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

@Serializable
class WorkspaceId(val value: Uuid) {
    override fun toString(): String = "$value"

    override fun hashCode(): Int = value.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WorkspaceId) return false
        return value == other.value
    }
}
