/*
 * Wires the background task scheduler into Koin. A coroutine scope built from the application
 * scope is registered under a private qualifier. The scheduler gets that scope, a time source with
 * comparable marks, and the result of isBackground() taken when the singleton is created.
 */
package com.jetbrains.toolbox.platform.backgroundTaskScheduler.koin

import com.jetbrains.toolbox.ApplicationBackgroundState
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.impl.BackgroundTaskSchedulerImpl
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import org.koin.core.qualifier.named
import org.koin.dsl.module

private val backgroundTaskSchedulerScope = named("backgroundTaskSchedulerScope")

val platformBackgroundTaskSchedulerModule = module {
  single<CoroutineScope>(backgroundTaskSchedulerScope) {
    val appScope: CoroutineScope = get()
    // Reuses the application scope's context, including its Job, so cancelling the application
    // scope cancels scheduler work too.
    CoroutineScope(appScope.coroutineContext + CoroutineName("BackgroundTaskScheduler"))
  }

  single<BackgroundTaskScheduler> {
    BackgroundTaskSchedulerImpl(
      scope = get(backgroundTaskSchedulerScope),
      timeSource = get<TimeSource.WithComparableMarks>(),
      isBackground = get<ApplicationBackgroundState>().isBackground()
    )
  }
}
