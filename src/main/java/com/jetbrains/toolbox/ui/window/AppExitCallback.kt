package com.jetbrains.toolbox.ui.window

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Resumes the held continuation with Unit whenever invoked as a plain function.
 */
private class AppExitCallback(private val cont: CancellableContinuation<Unit>) : () -> Unit {

  override fun invoke() {
    cont.resume(Unit)
  }
}
