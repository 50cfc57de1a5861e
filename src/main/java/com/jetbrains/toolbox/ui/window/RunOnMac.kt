package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.macos.macosDockIconVisible
import fleet.kernel.rete.collect
import fleet.kernel.rete.query

internal suspend fun runOnMac() {
  // Tracks whether any visible window wants a dock icon
  query<Boolean> {
    val any = WindowEntity.all()
    any.any {
      // Hidden windows never count, even when their info asks for a dock icon.
      it.isVisible && it.info.showDockIcon
    }
  }.collect { macosDockIconVisible(it) }
}
