/*
 * Groups a Docker engine, the Docker agent deployer, a remote toolbox RPC client factory and a
 * raw-interfaces factory as constructor properties. DevcontainerToolboxAgents takes this class as
 * a dependency.
 */
package com.jetbrains.toolbox.devcontainers.launcher

import com.jetbrains.toolbox.devcontainers.agent.deployer.DockerToolboxAgentDeployer
import com.jetbrains.toolbox.docker.DockerEngine
import com.jetbrains.toolbox.gateway.RawInterfacesFactory
import com.jetbrains.toolbox.rpc.RemoteToolboxClientFactory

class DevcontainersConnectionFactory(
  private val dockerEngine: DockerEngine,
  private val dockerToolboxAgentDeployer: DockerToolboxAgentDeployer,
  private val clientFactory: RemoteToolboxClientFactory,
  private val rawInterfacesFactory: RawInterfacesFactory,
)
