/*
 * Maps each AvailableTools value to a ToolsVersionEvent holding its updatedAt instant in epoch
 * milliseconds and passes it downstream. The last seen feed source sits in a shared Ref, so a
 * differing source yields Reset instead of Version.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.FeedSource
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import org.tinylog.kotlin.Logger

class AvailableToolsVersionCollector(
    private val downstream: FlowCollector<ToolsVersionEvent>,
    private val lastSource: Ref.ObjectRef<FeedSource?>,
) : FlowCollector<AvailableTools> {

    override suspend fun emit(value: AvailableTools) {
        val version = value.updatedAt.toEpochMilliseconds()

        // Read before overwriting; the Ref is updated before the downstream emit runs.
        val previous = lastSource.element
        lastSource.element = value.source

        // A change of the feed source is reported as a reset instead of a plain version
        return (if (value.source != previous) {
            Logger.debug { "Feed source changed from $previous to ${value.source}" }
            ToolsVersionEvent.Reset(version)
        } else
            ToolsVersionEvent.Version(version))
            .let { downstream.emit(it) }
    }
}
