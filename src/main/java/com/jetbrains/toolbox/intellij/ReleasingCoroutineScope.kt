package com.jetbrains.toolbox.intellij

import kotlinx.coroutines.CoroutineScope

/**
 * A [CoroutineScope] with a final release operation, [releaseFinally].
 */
internal interface ReleasingCoroutineScope : CoroutineScope {

  fun releaseFinally(block: suspend () -> Unit)
}
