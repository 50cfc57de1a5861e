/*
 * Downloads XML, parses it and swaps it into fusAssistant only when parsing yields a result,
 * returning whether the swap happened and otherwise keeping the previous assistant.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun FusAssistantProviderImpl.updateFusAssistant(): Boolean {
    var result = false
    try {
        val xml = downloadFUSAssistant()
        val newAssistant = xml?.run { parseFUSAssistant(this) }
        if (newAssistant != null) fusAssistant = newAssistant
        result = newAssistant != null
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being logged and reported as
        // false.
        throw e
    } catch (e: Exception) {
        Logger.warn(e)
    }
    return result
}
