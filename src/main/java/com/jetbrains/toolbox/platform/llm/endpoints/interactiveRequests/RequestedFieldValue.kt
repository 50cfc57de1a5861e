package com.jetbrains.toolbox.platform.llm.endpoints.interactiveRequests

import kotlinx.serialization.Serializable

/**
 * A value given for a requested field, together with its text rendering.
 */
@Serializable
public sealed interface RequestedFieldValue {
    /**
     * The value rendered as text.
     */
    public val asText: String

    @Serializable
    public data class StringValue(val value: String) : RequestedFieldValue {
        /**
         * The text is the stored string unchanged, even when empty.
         */
        override val asText: String = value
    }

    @Serializable
    public data class IntValue(val value: Int) : RequestedFieldValue {
        /**
         * Rendered as plain decimal with a leading minus when negative and no grouping, so -1500
         * becomes "-1500".
         */
        override val asText: String = value.toString()
    }

    @Serializable
    public data class BooleanValue(val value: Boolean) : RequestedFieldValue {
        // Rendered as yes/no.
        override val asText: String = if (value) "yes" else "no"
    }
}
