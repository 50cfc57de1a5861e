package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.CoroutineScope

private class ApplySettingsScaleEffect(
  private val windowInfo: WindowInfo,
  private val windowState: WindowState,
  private val settingsScaleDelegate: State<Float>,
  private val currentScaleDelegate: MutableState<Float>,
  private val latestPositionDelegate: State<WindowPosition>,
  private val latestSizeDelegate: State<DpSize>,
) {

  suspend operator fun invoke(scope: CoroutineScope) {
    // Take the ratio before the stored scale is overwritten. Going from 1.0 to 1.25 gives 1.25, so
    // 800x600 dp becomes 1000x750 around the anchor.
    val scale = settingsScaleDelegate.value / currentScaleDelegate.value
    if (currentScaleDelegate.value != settingsScaleDelegate.value) {
      // Storing the new scale first makes a repeat run with the same settings do nothing.
      currentScaleDelegate.value = settingsScaleDelegate.value
      updateRect(
        windowState, updateSize(
          WindowRect(latestPositionDelegate.value, latestSizeDelegate.value), latestSizeDelegate.value * scale, windowInfo.anchor
        )
      )
    }
  }
}
