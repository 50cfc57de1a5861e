package com.jetbrains.toolbox.ui.window

/**
 * Lets a suspend invoke run the wrapped callback, adding nothing.
 */
private class AppExitSecondaryAdapter(private val receiver: () -> Unit) {

  suspend operator fun invoke() {
    receiver()
  }
}
