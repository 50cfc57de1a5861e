/*
 * Builds a coroutine context in the background from the transactor and Rete of a raw context, plus
 * a DbSource element for an installed data source. The result is exposed as a Deferred that
 * completes once installRhizomeDataSource hands over the data source.
 */
package com.jetbrains.toolbox.rhizome.ui

import fleet.kernel.DbSource
import fleet.kernel.transactor
import fleet.kernel.rete.Rete

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch

class RhizomeComposeContextProvider(rawRhizomeContext: CoroutineContext, coroutineScope: CoroutineScope) {
  val rhizomeContext: Deferred<CoroutineContext>
  init {
    val deferredRhizomeContext = CompletableDeferred<CoroutineContext>()
    rhizomeContext = deferredRhizomeContext
    coroutineScope.launch {
      val transactor = rawRhizomeContext.transactor
      // The raw context must carry a Rete; without one, the !! throws inside this callback and
      // rhizomeContext is not completed.
      installRhizomeDataSource(transactor) { rhizomeDataSource ->
        deferredRhizomeContext.complete(rawRhizomeContext.transactor +
                                        DbSource.ContextElement(rhizomeDataSource.dbSource) +
                                        rawRhizomeContext[Rete]!!)
      }
    }
  }
}
