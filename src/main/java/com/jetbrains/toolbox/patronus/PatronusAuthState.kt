package com.jetbrains.toolbox.patronus

import com.jetbrains.toolbox.accounts.SpaceAccount

/** Whether the build-check screens can ask the Space instance for robots. */
sealed interface PatronusAuthState {
    data class Authorized(val account: SpaceAccount) : PatronusAuthState
    data object AuthExpired : PatronusAuthState
    data object NoAuth : PatronusAuthState
}
