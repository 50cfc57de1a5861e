/*
 * Backs the advanced settings section by turning the stored settings, plus a separately loaded
 * header value, into one view state and turning each UI change back into a settings update. Most
 * handlers copy one field into the advanced or internal settings, and the state flow re-derives
 * when the settings flow emits. The additional header value lives outside the settings object in a
 * MutableStateFlow: it starts null, is filled by loadAdditionalHeaderOnce, and edits are stored
 * one at a time under a mutex. Several values are stored as null when they equal their default.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.app.daemon.openssh.CommonOpenSshPathsProvider
import com.jetbrains.app.daemon.openssh.SshDefaults
import com.jetbrains.app.daemon.openssh.SshExecutable
import com.jetbrains.app.daemon.openssh.SshExecutableValidator
import com.jetbrains.app.network.PortRange
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.ToolboxLoggingProvider
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.defaultLogLevel
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.HttpLoggingVerbosity
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.updateAdvancedSettings
import com.jetbrains.toolbox.settings.updateInternalSettings
import com.jetbrains.toolbox.viewmodel.settings.LockableValue
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.Level

class LocalAdvancedSettingsViewModel(
    private val settingsManager: SettingsManager,
    private val statisticsManager: StatisticsManager,
    private val loggingProvider: ToolboxLoggingProvider,
    commonOpenSshPathsProvider: CommonOpenSshPathsProvider,
    private val sshExecutableValidator: SshExecutableValidator,
    private val uiCoroutineScope: CoroutineScope,
    private val appCoroutineScope: CoroutineScope
) : SettingsViewModel.Advanced {
    /**
     * Makes stores of the header value run one at a time, so a later edit's write waits until the
     * earlier write has finished.
     */
    private val additionalHeaderValueMutex = Mutex()
    /**
     * Null means the value has not been loaded yet. loadAdditionalHeaderOnce fills it only while
     * it is null, and user edits overwrite it.
     */
    private val additionalHeaderValue = MutableStateFlow<String?>(null)

    /**
     * Recomputed whenever the settings or the header value emits. loggingLevel is read from
     * loggingProvider when the state is computed, so it refreshes only when one of those two
     * inputs emits. SSH locations are offered only when the internal gateway flag is set and are
     * null otherwise. A stored null port range is shown as the default range, and health reporting
     * is always wrapped as unlocked.
     */
    override val state: StateFlow<SettingsViewState.Advanced> =
        settingsManager.settings.combineStates(additionalHeaderValue) { settings, additionalHeaderValue ->
            SettingsViewState.Advanced(
                showInstalledBuild = settings.advanced.showInstalledBuild,
                allowPatches = settings.advanced.allowPatches,
                submitExceptionsAutomatically = settings.advanced.submitExceptionsAutomatically,
                additionalHeaderName = settings.advanced.apiKeyHeader,
                additionalHeaderValue = additionalHeaderValue,
                loggingLevel = loggingProvider.level,
                availableLoggingLevels = SettingsViewModel.Advanced.availableLoggingLevels,
                graphicsApi = settings.internal.graphicsApi,
                httpLoggingVerbosity = settings.advanced.httpLoggingVerbosity,
                availableHttpLoggingVerbosity = SettingsViewModel.Advanced.availableHttpLoggingVerbosity,
                userSelectedSshExecutable = settings.advanced.userSelectedSshExecutable,
                sshExecutableLocations = commonOpenSshPathsProvider.getPaths().takeIf { settings.internal.gateway },
                sshDynamicForwardingPortRange = settings.advanced.sshDynamicForwardingPortRange
                    ?: SshDefaults.defaultDynamicForwardingPortRange,
                daemon = settings.advanced.daemon,
                daemonHealthReporting = LockableValue(settings.advanced.daemonHealthReporting, isLocked = false),
                daemonSshClient = settings.internal.useDaemonSshClient,
            )
        }

    /**
     * Only records a statistics event and changes no state.
     */
    override fun onSectionExpand(eventGenerator: FusEnums.UIGenerator) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            action = FusEnums.UIAction.EXPAND_SECTION
            generator = eventGenerator
            section = FusEnums.SelfSettingsSection.ADVANCED
        }
    }

    override fun onShowInstalledBuildChange(value: Boolean) {
        settingsManager.updateAdvancedSettings { it.copy(showInstalledBuild = value) }
    }

    override fun onAllowPatchesChange(value: Boolean) {
        settingsManager.updateAdvancedSettings { it.copy(allowPatches = value) }
    }

    override fun onSubmitExceptionsAutomaticallyChange(value: Boolean) {
        settingsManager.updateAdvancedSettings { it.copy(submitExceptionsAutomatically = value) }
    }

    override fun onAdditionalHeaderNameChange(value: String) {
        settingsManager.updateAdvancedSettings { it.copy(apiKeyHeader = value) }
    }

    override fun onAdditionalHeaderValueChange(value: String) {
        // we update the value in the UI right away, but we store it asynchronously at the same time.
        // But we do not want to have multiple writes happening in parallel.
        uiCoroutineScope.launch {
            // Setting the flow before the suspended store lets the field show the typed text at
            // once, even while an earlier write still holds the mutex.
            this@LocalAdvancedSettingsViewModel.additionalHeaderValue.value = value
            updateAdditionalHeaderValue(value)
        }
    }

    /**
     * The lock covers the whole store, so writes reach setApiKeyHeaderValue in the order the
     * coroutines get the lock.
     */
    private suspend fun updateAdditionalHeaderValue(value: String) {
        additionalHeaderValueMutex.withLock {
            // the value is stored in the app coroutine context rather than the calling one
            withContext(appCoroutineScope.coroutineContext) {
                settingsManager.setApiKeyHeaderValue(value)
            }
        }
    }

    override fun onGraphicsApiChange(value: GraphicsApi) {
        // Graphics API is kept in the internal settings, not the advanced ones.
        settingsManager.updateInternalSettings { it.copy(graphicsApi = value) }
    }

    override fun onLoggingLevelChange(value: Level) {
        // The new level is applied to the live logger right away and then stored. For example, if
        // Build.defaultLogLevel were "info" and INFO is picked, "INFO" matches regardless of case
        // and null is stored; picking DEBUG stores "DEBUG".
        loggingProvider.level = value
        settingsManager.updateAdvancedSettings { advancedSettings ->
            advancedSettings.copy(logLevel = if (value.toString().equals(Build.defaultLogLevel, true)) null else value.toString())
        }
    }

    override fun onHttpLoggingVerbosityChange(value: HttpLoggingVerbosity) {
        settingsManager.updateAdvancedSettings { advancedSettings ->
            advancedSettings.copy(httpLoggingVerbosity = value)
        }
    }

    override fun onSshExecutableChange(value: SshExecutable?) {
        settingsManager.updateAdvancedSettings { it.copy(userSelectedSshExecutable = value) }
    }

    /**
     * Returns whether the path was accepted. Only a Success result is stored, using the typed text
     * as both path and debug name, with the client type and version that validation reported. A
     * Failure leaves the settings unchanged.
     */
    override fun onCustomSshExecutablePathChange(value: String): Boolean {
        when (val res = sshExecutableValidator.validate(value)) {
            is SshExecutableValidator.Result.Success -> {
                settingsManager.updateAdvancedSettings {
                    it.copy(
                        userSelectedSshExecutable = SshExecutable(
                            clientType = res.clientType,
                            version = res.version,
                            path = value,
                            debugName = value
                        )
                    )
                }

                return true
            }
            is SshExecutableValidator.Result.Failure -> {
                return false
            }
        }
    }

    override fun onSshDynamicPortForwardingRangeChange(value: PortRange) {
        settingsManager.updateAdvancedSettings {
            // The default range is stored as null, so that selection keeps following SshDefaults.
            // Any other range is stored as given.
            it.copy(sshDynamicForwardingPortRange = value.takeIf { it != SshDefaults.defaultDynamicForwardingPortRange })
        }
    }

    override fun onDaemonChange(value: Boolean) {
        settingsManager.updateAdvancedSettings { it.copy(daemon = value) }
    }

    override fun onDaemonHealthReportingChange(enabled: Boolean) {
        settingsManager.updateAdvancedSettings { it.copy(daemonHealthReporting = enabled) }
    }

    override fun onDaemonSshClientChange(enabled: Boolean) {
        // This toggle is stored in the internal settings, unlike the daemon toggles above it.
        settingsManager.updateInternalSettings { it.copy(useDaemonSshClient = enabled) }
    }

    override fun loadAdditionalHeaderOnce() {
        // The header value is read on the app scope. compareAndSet(null, …) keeps a value the user
        // typed while the read was running from being overwritten.
        appCoroutineScope.launch {
            if (additionalHeaderValue.value == null) {
                // With no header name, or an empty one, the value becomes "" and
                // getApiKeyHeaderValue is not called.
                val additionalHeaderName = state.value.additionalHeaderName ?: ""
                additionalHeaderValue.compareAndSet(null, if (additionalHeaderName.isNotEmpty()) settingsManager.getApiKeyHeaderValue() else "")
            }
        }
    }
}
