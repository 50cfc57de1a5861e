/*
 * Handler for an optional throwable that runs the cancel callback whatever the cause is, including
 * null.
 */
package com.jetbrains.toolbox.intellij

import kotlinx.coroutines.CoroutineScope

private class BindCancellationHandler(
    private val scope: CoroutineScope,
    private val cancel: () -> Unit
) : Function1<Throwable?, Unit> {
    override fun invoke(e: Throwable?) {
        // Any exception from cancel is swallowed, so the handler itself never throws.
        try {
            cancel()
        } catch (t: Throwable) {
            // failures of cancel are ignored
        }
    }
}
