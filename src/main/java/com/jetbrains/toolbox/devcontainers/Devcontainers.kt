package com.jetbrains.toolbox.devcontainers

import com.jetbrains.toolbox.devcontainers.agent.DevcontainerToolboxAgents
import com.jetbrains.toolbox.devcontainers.agent.deployer.DockerToolboxAgentDeployer
import com.jetbrains.toolbox.devcontainers.gateway.GatewayServices
import com.jetbrains.toolbox.devcontainers.launcher.DevcontainerLauncher
import com.jetbrains.toolbox.devcontainers.launcher.DevcontainerLauncherImpl
import com.jetbrains.toolbox.devcontainers.launcher.DevcontainersConnectionFactory
import com.jetbrains.toolbox.project.devcontainers.DevcontainersManager
import com.jetbrains.toolbox.project.devcontainers.DisabledDevcontainersManager
import org.koin.core.module.Module
import org.koin.dsl.module

/** A dev container that Docker runs, by its container id. */
data class Devcontainer(val id: String)

/** The built-in provider of dev-container environments. */
object Devcontainers {
    const val pluginId: String = "devcontainers"
}

/** Dev containers as remote environments: the agent deployed into a container, and the launcher. */
val devcontainersModule: Module = module {
    single { GatewayServices() }
    single { DockerToolboxAgentDeployer(get(), get(), get(), get()) }
    single { DevcontainersConnectionFactory(get(), get(), get(), get()) }
    single { DevcontainerToolboxAgents(get(), get(), get()) }
    single<DevcontainerLauncher> { DevcontainerLauncherImpl(get(), get()) }
}

/** Without the dev-container integration only the manager that says so is registered. */
val dummyDevcontainersModule: Module = module {
    single<DevcontainersManager> { DisabledDevcontainersManager() }
}
