package com.jetbrains.fus.reporting.serialization.serializable.lion3

import com.jetbrains.fus.reporting.model.lion3.LogEvent
import kotlinx.serialization.KSerializer

/** How [LogEvent]s are written, one JSON object per line of the event log. */
val LogEventSerializer: KSerializer<LogEvent> = LogEvent.serializer()
