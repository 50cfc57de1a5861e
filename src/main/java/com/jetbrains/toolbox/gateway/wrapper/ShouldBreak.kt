package com.jetbrains.toolbox.gateway.wrapper

import kotlin.jvm.internal.Ref
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select

// Waits for a back-off proportional to the fail count, or until a timeout reset resets the counter
private suspend fun JavaPluginApiEnvironmentWrapper.shouldBreak(failCounter: Ref.IntRef) {
  coroutineScope {
    val delayJob = launch {
      // Three failures wait 90 seconds; a zero count finishes immediately.
      delay((failCounter.element * 30).toDuration(DurationUnit.SECONDS))
    }
    val resetTimeoutJob = launch {
      resetTimeoutFlow.first()
    }
    select<Unit> {
      delayJob.onJoin {
        resetTimeoutJob.cancel()
      }

      resetTimeoutJob.onJoin {
        failCounter.element = 0
        delayJob.cancel()
      }
    }
  }
}
