/*
 * Bundles a Docker engine, an agent distribution provider, a download manager and an okio file
 * system as constructor properties, and declares no members beyond them.
 */
package com.jetbrains.toolbox.devcontainers.agent.deployer

import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.docker.DockerEngine
import com.jetbrains.toolbox.network.DownloadManager
import okio.FileSystem

class DockerToolboxAgentDeployer(
	private val dockerEngine: DockerEngine,
	private val agentDistributionProvider: AgentDistributionProvider,
	private val downloadManager: DownloadManager,
	private val fileSystem: FileSystem,
	) {

	companion object
}
