/*
 * Maps a settings flow to UI scale values. Equal consecutive scales are emitted again.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.settings.SelfSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UiScaleFlow(private val upstream: Flow<SelfSettings>) : Flow<Float> {
  override suspend fun collect(collector: FlowCollector<Float>) {
    this.upstream.collect(collector = UiScaleCollector<SelfSettings>(collector))
  }
}
