/*
 * Forwards only ui.scale from each settings value downstream, one emit per value.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.settings.SelfSettings
import kotlinx.coroutines.flow.FlowCollector

class UiScaleCollector<T>(private val downstream: FlowCollector<Float>) : FlowCollector<SelfSettings> {
  override suspend fun emit(value: SelfSettings) {
    this.downstream.emit(value = value.ui.scale)
  }
}
