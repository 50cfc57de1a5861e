/*
 * Keeps the UI's modal state in a StateFlow and sends UI events over a SharedFlow. updateState
 * changes the state atomically, and processEvent passes events to current collectors.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class UIGlobalStateManager : UIGlobalState {
    private val _state = MutableStateFlow<UIModalState>(UIModalState.Normal)
    override val state: StateFlow<UIModalState> = _state.asStateFlow()

    /**
     * No replay, so only active collectors get events; up to 4 wait in the buffer, then the oldest
     * is dropped instead of suspending.
     */
    private val _events = MutableSharedFlow<UIEvent>(
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    override val events: SharedFlow<UIEvent> = _events.asSharedFlow()

    override fun updateState(function: (UIModalState) -> UIModalState) {
        // update may rerun the function after a concurrent change, so the function should have no
        // side effects.
        _state.update(function)
    }

    override suspend fun processEvent(event: UIEvent) {
        // With DROP_OLDEST this never suspends, and an event with no subscribers is lost.
        _events.emit(event)
    }
}
