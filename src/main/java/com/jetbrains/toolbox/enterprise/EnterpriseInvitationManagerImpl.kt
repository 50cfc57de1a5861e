/*
 * Handles enterprise invitation links and turns the config URL they carry into a validated
 * machine-config suggestion. handle either puts the UI into a candidate-config modal through
 * handleMachineConfigUrl or, if an enterprise config is already active, shows a join error.
 * readAndValidate downloads the config from the link with certificate prompts turned on, retries
 * once after pending prompts settle, then downloads it again from the server's own endpoint and
 * rejects it if the two disagree. Failures show a notification and return null. done leaves the
 * candidate modal again.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.common.extensions.toUriOrNull
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigDownloader
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.network.UntrustedCertificateHandler
import java.net.URI
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.first
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * The class holds no state of its own beyond impliesUiMode; it shares state through the global UI
 * modal state, the certificate-prompt flag of the handler, and the active config it reads.
 */
@VisibleForTesting
class EnterpriseInvitationManagerImpl(
    private val enterpriseConfig: EnterpriseConfigManager,
    private val enterpriseMachineConfigDownloader: EnterpriseMachineConfigDownloader,
    private val notifications: Notifications,
    private val untrustedCertificateHandler: UntrustedCertificateHandler,
    private val uiGlobalState: UIGlobalState,
    private val windowManager: WindowManager,
    private val snackbarManager: SnackbarManager,
    private val i18n: I18n,
) : EnterpriseInvitationManager {

    override val impliesUiMode: Boolean = true

    /**
     * Any scheme is accepted: a URI with host toolbox and path /enterprise/config/join matches,
     * while host toolbox with path /enterprise does not.
     */
    override suspend fun canHandle(uri: URI): Boolean = uri.host == "toolbox" && uri.path.startsWith("/enterprise/config")

    override suspend fun handle(uri: URI) {
        // Only one enterprise config can be active at a time, so a second invitation is refused
        // rather than replacing it.
        val existingConfig = enterpriseConfig.config.value
        if (existingConfig == null) {
            // the config URL is passed in the "url" query parameter
            val configURL = uri.parseQuery()["url"] ?: return
            handleMachineConfigUrl(configURL)
        } else {
            // The window is shown before the snackbar so the error naming the current company
            // appears in it.
            windowManager.showWindow()
            val info = snackbarManager.enterpriseOrgJoinError(existingConfig.machineConfig.companyName)
            snackbarManager.showSnackbar(info)
        }
    }

    override suspend fun handleMachineConfigUrl(machineConfigUrl: String) {
        Logger.info("Asking user permission to accept the candidate user enterprise config")

        // No download happens here; the URL is only stored in the modal state, replacing whatever
        // state was current. Reading it is left to readAndValidate.
        uiGlobalState.updateState {
            UIModalState.CandidateEnterpriseConfig(machineConfigUrl)
        }
    }

    override suspend fun readAndValidate(configURL: String): ToolboxEnterpriseMachineConfigSuggestion? {
        val initialConfig = readConfigAfterWaitingForCertificate(configURL) ?: return null
        val validatedConfig = readWithCertificatesValidation(initialConfig) ?: return null
        // Both config copies must agree on server URL and trust store. For example, if the link's
        // config names server A but A's own endpoint returns server B, the request is refused.
        if (validatedConfig.config.tbeServerUrl != initialConfig.config.tbeServerUrl
            || validatedConfig.config.httpsTrustStore != initialConfig.config.httpsTrustStore
        ) {
            Logger.info { "The initial config was ${initialConfig.config}, but own server config has different URL: ${validatedConfig.config}. Request is ignored" }
            notifications.showErrorMessage(i18n.tr("Inconsistent {{ideServicesName}} login request, it cannot be accepted", "ideServicesName" to "JetBrains IDE Services"))
            return null
        }
        return validatedConfig
    }

    /**
     * Enable certificate prompts, try to read the config for the first time and return the result:
     * - if Success or ParsingError, return result
     * - otherwise wait up to 30 seconds until no certificate prompts are pending, read the config again and return the result
     */
    private suspend fun readConfigAfterWaitingForCertificate(configURL: String): ToolboxEnterpriseMachineConfigSuggestion? {
        try {
            // Turning prompts on lets the downloads raise untrusted-certificate prompts. The
            // finally block turns them off on every exit, including timeouts and exceptions.
            untrustedCertificateHandler.certificatePromptsEnabled = true

            val firstRead = read(configURL)
            // Only a network error or a null result goes on to a second read. A null comes from a
            // URL that is not a URI or is plain HTTP, and handleDownloadResult returns null for it
            // with no side effects. Success and parsing errors return at once.
            when (firstRead) {
                is EnterpriseMachineConfigDownloader.Result.NetworkError -> {
                    Logger.warn("Unable to download enterprise config from $configURL, will try again now")
                }
                is EnterpriseMachineConfigDownloader.Result.ParsingError,
                is EnterpriseMachineConfigDownloader.Result.Success -> return handleDownloadResult(firstRead, configURL)
                // no result, e.g. the URL could not be used
                else -> handleDownloadResult(firstRead, configURL)
            }

            // The wait and the second download share one 30-second budget. dropWhile skips every
            // non-empty prompt set, and first resumes on the first empty one. A timeout yields
            // null, which handleDownloadResult maps to null without a notification.
            val secondRead: EnterpriseMachineConfigDownloader.Result? = try {
                withTimeout(30.seconds) {
                    // Wait until the user has approved or denied all pending certificate prompts
                    untrustedCertificateHandler.pendingUntrustedCertificatePrompts
                        .dropWhile { it.isNotEmpty() }
                        .first()
                    read(configURL)
                }
            } catch (e: TimeoutCancellationException) {
                Logger.debug { "secondRead skipped because prompt was not approved or denied" }
                null
            }
            return handleDownloadResult(secondRead, configURL)

        } finally {
            untrustedCertificateHandler.certificatePromptsEnabled = false
        }
    }

    /**
     * Map download result to a config suggestion or error notification.
     */
    private suspend fun handleDownloadResult(
        result: EnterpriseMachineConfigDownloader.Result?,
        configURL: String,
    ): ToolboxEnterpriseMachineConfigSuggestion? {

        // Only network and parsing errors notify the user. A null result returns null silently.
        return when (result) {
            is EnterpriseMachineConfigDownloader.Result.NetworkError -> {
                Logger.warn("Unable to download enterprise config from $configURL")
                notifications.showErrorMessage(i18n.tr("Cannot download the configuration file"))
                null
            }
            is EnterpriseMachineConfigDownloader.Result.ParsingError -> {
                Logger.error("Unable to parse enterprise config from $configURL")
                notifications.showErrorMessage(i18n.tr("Cannot parse the configuration file"))
                null
            }
            is EnterpriseMachineConfigDownloader.Result.Success -> ToolboxEnterpriseMachineConfigSuggestion(result.config)
            else -> null
        }

    }

    /**
     * Check if the configURL is not plain HTTP, then download remote machine config from the configURL.
     */
    private suspend fun read(configURL: String): EnterpriseMachineConfigDownloader.Result? {
        Logger.info("Processing the candidate solid enterprise config from url $configURL")
        val configURLAsURI = configURL.toUriOrNull()
        if (configURLAsURI == null) {
            Logger.info("Can't download config from $configURL: not an URI")
            return null
        } else if (configURLAsURI.scheme == "http" && configURLAsURI.host != "localhost") {
            Logger.info("http:// URLs are unsupported, please use HTTPS")
            return null
        }

        return enterpriseMachineConfigDownloader.downloadMachineConfig(configURL)
    }

    /**
     * Adds an endpoint to the tbeServerUrl and downloads the machine config.
     */
    private suspend fun readWithCertificatesValidation(suggestion: ToolboxEnterpriseMachineConfigSuggestion): ToolboxEnterpriseMachineConfigSuggestion? {
        // This runs after readConfigAfterWaitingForCertificate has turned certificate prompts back
        // off.
        val tbeMachineConfig = suggestion.config
        Logger.info("Validating server certificates for enterprise config from url $tbeMachineConfig")

        val configURL = tbeMachineConfig.tbeServerUrl.trimEnd('/') + "/api/machine-config"
        return when (val downloadResult = enterpriseMachineConfigDownloader.downloadMachineConfig(configURL)) {
            is EnterpriseMachineConfigDownloader.Result.NetworkError -> {
                Logger.error("Unable to download JetBrains IDE Services config from the URL with service ${tbeMachineConfig.tbeServerUrl}")
                notifications.showErrorMessage(i18n.tr("Cannot download the {{ideServicesName}} configuration from {{serverAddress}}", "ideServicesName" to "JetBrains IDE Services", "serverAddress" to tbeMachineConfig.tbeServerUrl))
                null
            }

            is EnterpriseMachineConfigDownloader.Result.ParsingError -> {
                Logger.error("Unable to parse enterprise config from ${tbeMachineConfig.tbeServerUrl}")
                notifications.showErrorMessage(i18n.tr("Cannot parse the configuration file"))
                null
            }

            is EnterpriseMachineConfigDownloader.Result.Success -> ToolboxEnterpriseMachineConfigSuggestion(downloadResult.config)
        }
    }

    /**
     * Only the candidate-config modal is reset to Normal. Any other modal state is returned
     * unchanged, so a late call cannot close an unrelated dialog.
     */
    override fun done() {
        uiGlobalState.updateState {
            if (it is UIModalState.CandidateEnterpriseConfig) {
                UIModalState.Normal
            } else {
                it
            }
        }
    }

}
