package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.model.lion3.LogEvent

/**
 * What the statistics service tells the program before it sends: where its listing came from, the
 * token that signs the reports, whether the user must be asked first, and which event groups
 * (id to version) it accepts. Without a list, the groups the program itself declares are accepted.
 */
class FusAssistant(
    val url: String,
    val needsFusPrompt: Boolean,
    val unwrapListingApiResponse: (String) -> String = { it },
    val jwt: String? = null,
    private val acceptedGroups: Map<String, String>? = null,
) {
    /** The event as it may be sent, or null when the service does not accept its group and version. */
    fun validateEvent(event: LogEvent): LogEvent? {
        val groups = acceptedGroups ?: ownGroups
        return event.takeIf { groups[it.group.id] == it.group.version }
    }

    private companion object {
        val ownGroups: Map<String, String> by lazy {
            (Fus.Counters.groups + Fus.States.groups).associate { it.id to it.groupVersion.toString() }
        }
    }
}

/** A source of the [FusAssistant]; the active source with the highest [priority] is used. */
interface FusAssistantProvider {
    val priority: Priority

    fun isActive(): Boolean

    suspend fun getFusAssistant(): FusAssistant?

    /** Ordered lowest first: an organisation's service overrides the default one. */
    enum class Priority {
        DEFAULT,
        OVERRIDE_MEDIUM,
    }
}

/** Products as the statistics service names them. */
object Product {
    /** The code reported for a licence that carries none: the service knows no product by its display name alone. */
    fun codeByDisplayName(displayName: String): String = "unknown"
}
