/*
 * Handles a remote request to receive a file over SSH: it finds or fetches a local copy, uploads
 * it to the requested remote path, then writes an end marker to the command's input. URLs with the
 * "inline" scheme pick a local agent snapshot by their os and arch query parameters. Any other URL
 * must be a key of the URL-to-checksum map and is downloaded with that checksum first. Both paths
 * publish a progress description during the upload and a general message after it.
 */
package com.jetbrains.toolbox.gateway.deploy.ssh

import com.jetbrains.app.daemon.agent.deploy.AgentDeploymentDownloadRequestHandler
import com.jetbrains.app.daemon.ssh.deploy.SharedDeployUtil
import com.jetbrains.app.daemon.ssh.deploy.uploadFile
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.daemon.openssh.SshConnection
import com.jetbrains.app.daemon.openssh.SshProcess
import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.gateway.deploy.DeployUtil
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.network.DownloadManager
import kotlinx.coroutines.flow.MutableStateFlow
import okio.FileSystem
import java.net.URI
import java.nio.file.Paths
import java.time.Duration
import java.time.Instant
import com.jetbrains.toolbox.api.core.Arch
import com.jetbrains.toolbox.api.core.OS

internal class SshToolboxAgentDeploymentDownloadRequestHandler(
  private val fileSystem: FileSystem,
  private val agentDistributionProvider: AgentDistributionProvider,
  private val downloadManager: DownloadManager,
  private val descriptionState: MutableStateFlow<EnvironmentDescription>,
  private val possibleUrlsToDownload: Map<String, String>,
  private val logger: Logger,
) : AgentDeploymentDownloadRequestHandler {

  /**
   * Any error thrown on either path ends the call before the end marker is written.
   */
  override suspend fun handleDownloadRequest(
    url: String,
    remotePath: String,
    sshConnection: SshConnection,
    command: SshProcess,
    isWindowsHost: Boolean,
  ) {
    val start = Instant.now()
    val newLine = SharedDeployUtil.getHostNewLine(isWindowsHost)

    logger.info("Received request to upload file '$url' to '$remotePath'")

    val localFile =
      if (URI(url).scheme == "inline") {
        val queryParams = parseInlineUriQueryParams(URI(url).rawQuery)

        // An unrecognised key such as "freebsd" maps to null and fails with the same message as a
        // missing parameter.
        val os = osFromUrlKey(
          queryParams["os"] ?: error("inline:// URL is missing 'os' query parameter: $url")
        ) ?: error("inline:// URL is missing 'os' query parameter: $url")

        val arch = archFromUrlKey(
          queryParams["arch"] ?: error("inline:// URL is missing 'arch' query parameter: $url")
        ) ?: error("inline:// URL is missing 'arch' query parameter: $url")

        val snapshot = checkNotNull(agentDistributionProvider.getAgentDistribution(os, arch, false)) {
          "Requested inline download of Toolbox Agent for $os/$arch, but no local snapshot found"
        }

        // Only a file URI can be turned into a local path by Paths.get below.
        if (snapshot.uri.scheme != "file") {
          error("Requested inline download of Toolbox Agent, but no local snapshot found")
        }

        val localFilePath = Paths.get(snapshot.uri)

        val progressDescription =
          EnvironmentDescription.Progress(
            trl("Uploading Toolbox Agent\u2026"),
            false,
          )

        // The description is published before the upload because its progressState is the upload's
        // progress listener.
        descriptionState.value = progressDescription

        uploadFile(
          localFile = localFilePath,
          remoteFile = remotePath,
          progressListener = progressDescription.progressState,
          sshConnection = sshConnection,
          isWindowsHost = isWindowsHost,
          logger = logger,
        )
        descriptionState.value = EnvironmentDescription.General(trl("Uploaded Toolbox Agent"))
        localFilePath
      } else {
        // Only URLs listed in the map are served, and the mapped value is the expected checksum.
        val checksum = possibleUrlsToDownload[url] ?: error("Requested unknown URL: $url")

        // The file name joins the checksum's first ten characters with the URL's last segment, so
        // checksum "abcdef0123456789" and ".../agent.tar.gz" give "abcdef0123-agent.tar.gz". A
        // checksum shorter than ten characters makes substring throw.
        val localFilePath =
          downloadManager.downloadDirectory.resolve("${checksum.substring(0, 10)}-${url.substringAfterLast('/')}")

        DeployUtil.downloadFile(fileSystem, downloadManager, url, checksum, localFilePath)

        val progressDescription =
          EnvironmentDescription.Progress(
            trl("Uploading Toolbox Agent\u2026"),
            false,
          )
        descriptionState.value = progressDescription

        uploadFile(
          localFile = localFilePath.toNioPath(),
          remoteFile = remotePath,
          progressListener = progressDescription.progressState,
          sshConnection = sshConnection,
          isWindowsHost = isWindowsHost,
          logger = logger,
        )
        descriptionState.value = EnvironmentDescription.General(trl("Uploaded Toolbox Agent"))
        localFilePath
      }

    logger.info("Uploaded '$localFile' to $remotePath in ${Duration.between(start, Instant.now())}")
    // The marker names the URL and ends with two host-specific newlines.
    command.consumeInput(("~END DOWNLOAD FILE $url$newLine$newLine").toByteArray(Charsets.UTF_8))
  }
}

/**
 * Splits on '&' and then at the first '='. Pairs with no '=' or an empty key are dropped, values
 * are not decoded, and a repeated key keeps its last value. For example, "os=linux&x&arch=a=b"
 * gives {os=linux, arch=a=b}.
 */
internal fun parseInlineUriQueryParams(rawQuery: String?): Map<String, String> =
  if (rawQuery.isNullOrEmpty()) {
    emptyMap()
  } else {
    rawQuery.split('&').mapNotNull { pair ->
      val eq = pair.indexOf('=')
      if (eq <= 0) null else pair.substring(0, eq) to pair.substring(eq + 1)
    }.toMap()
  }

/**
 * Matching is exact and case-sensitive, so "Linux" yields null.
 */
internal fun osFromUrlKey(value: String): OS? = when (value) {
  "linux" -> OS.Linux
  "macos" -> OS.MacOS
  "windows" -> OS.Windows
  else -> null
}

internal fun archFromUrlKey(value: String): Arch? = when (value) {
  "x86_64" -> Arch.X64
  "aarch64" -> Arch.ARM64
  else -> null
}
