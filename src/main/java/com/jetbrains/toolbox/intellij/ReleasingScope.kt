/*
 * Coroutine scope that delegates all scope behaviour to a wrapped scope and collects release
 * callbacks into a caller-supplied list.
 */
package com.jetbrains.toolbox.intellij

import kotlinx.coroutines.CoroutineScope

class ReleasingScope(
    private val coroutineScope: CoroutineScope,
    private val releaseTasks: MutableList<suspend () -> Unit>
) : CoroutineScope by coroutineScope, ReleasingCoroutineScope {

    override fun releaseFinally(block: suspend () -> Unit) {
        // Locking on the list keeps concurrent registrations from losing entries.
        synchronized(releaseTasks) {
            releaseTasks.add(block)
        }
    }
}
