/*
 * Callback that clears the shared toggling flag, whatever value of opening it receives.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.MutableState

class SetTogglingOff (private val togglingState: MutableState<Boolean>): (Boolean) -> Unit {
    override fun invoke(opening: Boolean) {
        togglingState.value = false
    }
}
