package com.jetbrains.toolbox.environment

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.environment.dto.EnvironmentDescriptorDto
import kotlinx.coroutines.flow.StateFlow

/** The environment descriptor for the screens: of this machine, or of a remote one. */
interface EnvironmentDescriptorManager {
    /** Null when the environment has no descriptor. */
    val environmentDescriptor: StateFlow<EnvironmentDescriptorDto?>

    /** [block] on the descriptor; an environment without one gets the defaults, which allow everything. */
    suspend fun <T> withEnvironmentDescriptor(block: (EnvironmentDescriptorDto) -> T): T =
        block(environmentDescriptor.value ?: EnvironmentDescriptorDto())
}

class EnvironmentDescriptorManagerImpl(provider: EnvironmentDescriptorProvider) : EnvironmentDescriptorManager {
    override val environmentDescriptor: StateFlow<EnvironmentDescriptorDto?> = provider.descriptor.mapState { it.dto }
}
