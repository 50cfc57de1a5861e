package com.jetbrains.toolbox.analytics

/**
 * Analytics event.
 *
 * Consists of event group and event ID.
 */
interface Event {
    val group: Group
    val id: String
}
