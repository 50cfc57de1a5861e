package com.jetbrains.fus.reporting.model.lion3

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** One recorded statistics event, as written to the local event log and sent in a report. */
@Serializable
data class LogEvent(
    @SerialName("recorder_version") val recorderVersion: Int,
    val session: String,
    val build: String,
    val bucket: String,
    val time: Long,
    val group: LogEventGroup,
    val event: LogEventAction,
)

@Serializable
data class LogEventGroup(val id: String, val version: String)

@Serializable
data class LogEventAction(val id: String, val state: Boolean = false, val count: Int = 1, val data: JsonObject = JsonObject(emptyMap()))

/** Up to a few hundred events sent together. */
@Serializable(ValidatedFusRecordSerializer::class)
data class ValidatedFusRecord(val events: List<LogEvent>)
