/*
 * Downloads and parses organisation machine configurations, and keeps a joined one current. The
 * downloader turns a URL into Success, NetworkError or ParsingError; the refresher builds the
 * server's machine-config URL from the current configuration, downloads it through the downloader,
 * compares the bytes with the stored user configuration and hands a changed one to the
 * configuration manager as a join link would.
 */
package com.jetbrains.toolbox.enterprise.machineConfig

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.tbe.config.machine.TbeMachineConfigFactory
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import com.jetbrains.toolbox.enterprise.isAdminLevelConfig
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import kotlinx.coroutines.CancellationException
import org.tinylog.kotlin.Logger

/** Fetches an organisation's machine configuration file, from a join link or from the organisation server. */
class EnterpriseMachineConfigDownloader(private val downloadManager: DownloadManager) {
    /**
     * Failures come back as results rather than exceptions, so callers branch with when; only
     * cancellation escapes.
     */
    sealed class Result {
        data class Success(val config: TbeMachineConfig) : Result()
        data class NetworkError(val message: String) : Result()
        data class ParsingError(val exception: Exception) : Result()
    }

    suspend fun downloadMachineConfig(url: String): Result {
        val (downloadResult, bytes) = try {
            downloadManager.createSession().getAsync(url, -1L)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return Result.NetworkError(e.message ?: e.toString())
        }
        // Any result other than Downloaded becomes a NetworkError that carries that result's text.
        if (downloadResult !is DownloadResult.Downloaded) return Result.NetworkError(downloadResult.toString())
        return try {
            Result.Success(TbeMachineConfigFactory.fromConfigData(bytes))
        } catch (e: Exception) {
            Logger.warn(e, "The machine config from $url cannot be parsed")
            Result.ParsingError(e)
        }
    }
}

/**
 * Fetches the machine configuration again from the organisation server (<server>/api/machine-config) and takes it
 * when it changed. An admin configuration is the administrator's to change and is left as it is.
 */
class EnterpriseMachineConfigRefresher(
    private val configManager: EnterpriseConfigManager,
    private val downloaderService: EnterpriseMachineConfigDownloader,
    private val storage: EnterpriseMachineConfigStorage,
) {
    suspend fun refresh() {
        val current = configManager.config.value ?: return
        if (current.isAdminLevelConfig) return
        // trimEnd keeps a trailing slash from doubling: a server URL with or without a final /
        // gives the same <server>/api/machine-config.
        val url = current.machineConfig.tbeServerUrl.trimEnd('/') + "/api/machine-config"
        when (val result = downloaderService.downloadMachineConfig(url)) {
            is EnterpriseMachineConfigDownloader.Result.Success -> {
                val stored = storage.readUserConfig()
                // Configurations are compared by their serialized bytes, not by object equality;
                // with no stored user configuration the download always counts as changed.
                val unchanged = stored != null &&
                    TbeMachineConfigFactory.toConfigData(stored).contentEquals(TbeMachineConfigFactory.toConfigData(result.config))
                if (!unchanged) {
                    Logger.info("The machine config of ${current.machineConfig.tbeServerUrl} has changed")
                    // The refreshed configuration goes through the same acceptance path as a join
                    // link; a network or parsing failure is only logged and the current
                    // configuration stays.
                    configManager.acceptConfigFromLink(ToolboxEnterpriseMachineConfigSuggestion(result.config))
                }
            }
            is EnterpriseMachineConfigDownloader.Result.NetworkError -> Logger.warn("Machine config refresh failed: ${result.message}")
            is EnterpriseMachineConfigDownloader.Result.ParsingError -> Logger.warn("Machine config refresh: unreadable answer")
        }
    }
}
