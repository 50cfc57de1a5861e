package com.jetbrains.toolbox.ui.window

import fleet.kernel.rete.collect
import fleet.kernel.rete.query

internal suspend inline fun composeWindowsServiceRun1() {
  // Tracks whether any visible window wants a dock icon
  query<Boolean> {
    val any = WindowEntity.all()
    any.any {
      // Hidden windows never count, even when their info asks for a dock icon.
      it.isVisible && it.info.showDockIcon
    }
  }.collect { }
}
