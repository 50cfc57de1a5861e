package com.jetbrains.toolbox.environment

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.environment.dto.EnvironmentDescriptorDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The environment the program runs in, as its environment file describes it. */
interface EnvironmentDescriptorProvider {
    val descriptor: StateFlow<EnvironmentDescriptor>
}

/** An environment without a file ([dto] null) allows everything. */
data class EnvironmentDescriptor(val dto: EnvironmentDescriptorDto?) {
    val installationAllowed: Boolean get() = dto?.tools?.allowInstallation ?: true
    val updateAllowed: Boolean get() = dto?.tools?.allowUpdate ?: true
    val uninstallationAllowed: Boolean get() = dto?.tools?.allowUninstallation ?: true
}

fun isToolInstallationAllowed(provider: EnvironmentDescriptorProvider): Boolean = provider.descriptor.value.installationAllowed

fun isToolUpdateAllowed(provider: EnvironmentDescriptorProvider): Boolean = provider.descriptor.value.updateAllowed

fun isToolUninstallationAllowed(provider: EnvironmentDescriptorProvider): Boolean = provider.descriptor.value.uninstallationAllowed

/** Reads the descriptor from the environment file. */
class EnvironmentDescriptorProviderImpl(source: EnvironmentDescriptorSource) : EnvironmentDescriptorProvider {
    override val descriptor: StateFlow<EnvironmentDescriptor> =
        source.descriptor.mapState { EnvironmentDescriptor(it) }
}

/** For a machine that has no environment file. */
class DummyEnvironmentDescriptorProvider : EnvironmentDescriptorProvider {
    override val descriptor: StateFlow<EnvironmentDescriptor> = MutableStateFlow(EnvironmentDescriptor(null))
}
