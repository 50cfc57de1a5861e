package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.ApplicationBackgroundState
import com.jetbrains.toolbox.lifecycle.AppLifecycleTracker
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.koin.core.scope.Scope

/** The program is in the background while its lifecycle tracker allows no general UI. */
class BackgroundStateImpl(private val scope: Scope) : ApplicationBackgroundState {
  override fun isBackground(): Flow<Boolean> = scope.get<AppLifecycleTracker>().allowGeneralUi.map { !it }
}
