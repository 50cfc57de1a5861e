package com.jetbrains.toolbox.enterprise.fus

import com.jetbrains.toolbox.manager.StatisticsManager
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext

suspend fun <T> StatisticsManager.withFusContext(
  action: suspend CoroutineScope.() -> T
): T {
  // Adds the FUS context on top of the caller's context, so code inside action can reach
  // statisticsManager.
  return withContext(currentCoroutineContext() + EnterpriseFusContext(this), { action(this) })
}

/**
 * Manually getting Enterprise FUS context
 */
suspend fun getEnterpriseFusContextOrEmpty(): CoroutineContext {
  // Outside withFusContext this returns an empty context, so callers can add the result with +
  // without a null check.
  return currentCoroutineContext()[EnterpriseFusContext] ?: EmptyCoroutineContext
}

/** Carries the statistics manager, and the id that ties the events of one run together, through the coroutines of one enterprise refresh, for [measure]. */
class EnterpriseFusContext(val statisticsManager: StatisticsManager, val id: UUID = UUID.randomUUID()) :
    kotlin.coroutines.AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<EnterpriseFusContext>
}
