package com.jetbrains.toolbox.enterprise.fus

import com.jetbrains.toolbox.manager.StatisticsManager
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext

suspend fun <T> withFusContext(
  statisticsManager: StatisticsManager,
  action: suspend CoroutineScope.() -> T
): T {
  // Adds the FUS context on top of the caller's context, so code inside action can reach
  // statisticsManager.
  return withContext(currentCoroutineContext() + EnterpriseFusContext(statisticsManager), { action(this) })
}

/**
 * Manually getting Enterprise FUS context
 */
suspend fun getEnterpriseFusContextOrEmpty(): CoroutineContext {
  // Outside withFusContext this returns an empty context, so callers can add the result with +
  // without a null check.
  return currentCoroutineContext()[EnterpriseFusContext] ?: EmptyCoroutineContext
}

/** Carries the statistics manager through the coroutines of one enterprise refresh, for [measure]. */
class EnterpriseFusContext(val statisticsManager: StatisticsManager) :
    kotlin.coroutines.AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<EnterpriseFusContext>
}
