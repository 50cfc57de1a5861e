package com.jetbrains.toolbox.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Manages opening/closing UI, which will have a delay for an exit animation before removal from the tree
 */
class AnimatedClosableManager<T : Any?>(scope: CoroutineScope, private val onCloseWith: (T) -> Unit) {
    var open : Boolean by mutableStateOf(false)
        private set

    fun toggle() = if (open) close() else open()
    fun open() {
        // Clearing the pending value cancels a close still waiting in the delay below, so
        // reopening within 100 ms skips onCloseWith.
        _pendingCloseValue.value = null
        open = true
    }

    fun close(value: T? = null) {
        open = false
        _pendingCloseValue.value = value
    }

    private val _pendingCloseValue = MutableStateFlow<T?>(null)

    // The close action will be delayed and called after some delay (until an exit animation finishes)
    init {
        scope.launch {
            _pendingCloseValue.collectLatest {
                // A null value never reaches onCloseWith, so close() without an argument only
                // hides.
                if (it == null) return@collectLatest
                delay(100)
                onCloseWith(it)
            }
        }
    }
}
