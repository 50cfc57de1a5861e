package com.jetbrains.toolbox.project.devcontainers

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Whether projects can be opened in dev containers on this machine.
 */
interface DevcontainersManager {
    val state: StateFlow<State>

    sealed interface State {
        /** The integration is off (the internal setting), so no project offers a dev container. */
        data object Disabled : State
    }
}

/** The manager while the integration is off. */
class DisabledDevcontainersManager : DevcontainersManager {
    override val state: StateFlow<DevcontainersManager.State> = MutableStateFlow(DevcontainersManager.State.Disabled)
}
