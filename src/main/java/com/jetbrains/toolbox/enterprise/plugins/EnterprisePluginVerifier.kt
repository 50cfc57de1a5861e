/*
 * Decides whether a downloaded plugin zip is accepted by checking the machine's enterprise server
 * URL and, in cloud mode, comparing the zip's SHA-512 digest with the hashes the feed publishes
 * for that plugin id. A missing machine config or server URL, a plugin with no published hashes, a
 * digest mismatch or any error while hashing all give Failure. Servers outside the cloud domain
 * give Skipped.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.common.security.sha512
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.intellij.plugins.IntelliJPluginVerifier
import com.jetbrains.toolbox.manager.FeedProvider
import com.jetbrains.toolbox.platform.tools.PluginId
import okio.FileSystem
import okio.Path
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger
import java.net.URI
import kotlin.text.toHexString

/**
 * [EnterprisePluginVerifier] verifies zipped IntelliJ plugins against the checksums published in the feed.
 */
@VisibleForTesting
class EnterprisePluginVerifier(
  private val fileSystem: FileSystem,
  private val feedProvider: FeedProvider,
  private val configManager: EnterpriseConfigManager
) : IntelliJPluginVerifier {

  /**
   * Host suffix that marks cloud mode; the IDES_CLOUD_DOMAIN environment variable overrides it.
   */
  private val DEFAULT_IDES_CLOUD_DOMAIN = ".jetbrains-ide-services.com"

  override suspend fun verifyZippedPlugin(path: Path, pluginId: PluginId): IntelliJPluginVerifier.Result {
    val machineConfig = configManager.config.value?.machineConfig
                        ?: return IntelliJPluginVerifier.Result.Failure

    val tbeServerUrl = machineConfig.tbeServerUrl ?: return IntelliJPluginVerifier.Result.Failure
    val idesServerUrl = URI.create(tbeServerUrl)

    val cloudDomain = System.getenv("IDES_CLOUD_DOMAIN") ?: DEFAULT_IDES_CLOUD_DOMAIN
    // With the leading dot, a host like "corp.jetbrains-ide-services.com" matches but
    // "jetbrains-ide-services.com" does not; a URL with no host gives null, which `!= true` treats
    // as outside the cloud.
    if (idesServerUrl.host?.endsWith(cloudDomain) != true) {
      Logger.debug("Running outside of cloud, skipping checksum verification for plugin $pluginId")
      return IntelliJPluginVerifier.Result.Skipped
    }

    Logger.debug("Running in cloud mode, proceeding to checksum verification of plugin $pluginId")
    // Suspends until the feed provider has a feed.
    val feed = feedProvider.feed.firstNotNull()
    // A plugin with no entry in the feed fails instead of being skipped.
    val pluginChecksums = feed.enterprisePluginHashes[pluginId] ?: return IntelliJPluginVerifier.Result.Failure

    try {
      // Kotlin's toHexString gives lowercase hex by default, so published hashes must match that
      // form exactly.
      val pluginZipChecksum = fileSystem.sha512(path).toHexString()
      return if (pluginChecksums.contains(pluginZipChecksum)) {
        IntelliJPluginVerifier.Result.Success
      } else {
        IntelliJPluginVerifier.Result.Failure
      }
    } catch (e: Exception) {
      Logger.error(e, "TBE plugin checksum calculation has ended with error")
      return IntelliJPluginVerifier.Result.Failure
    }
  }
}
