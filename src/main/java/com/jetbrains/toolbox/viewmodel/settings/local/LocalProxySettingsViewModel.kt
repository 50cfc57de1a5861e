package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.ProxySettings
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState.Proxy.ConnectionStatus
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The proxy section. Live ([isLive] true, the settings screen) writes each change to the settings
 * at once; transactional (the onboarding page) keeps the edits until [save], and [reset] drops them.
 */
class LocalProxySettingsViewModel(
    private val settingsManager: SettingsManager,
    private val integrationManager: OSIntegrationManager,
    private val statisticsManager: StatisticsManager,
    private val coroutineScope: CoroutineScope,
    private val nonCancellableCoroutineScope: CoroutineScope,
    private val isLive: Boolean,
) : SettingsViewModel.Proxy.Transactional {

    private val edited = MutableStateFlow(settingsManager.settings.value.proxy)
    private val status = MutableStateFlow<ConnectionStatus>(ConnectionStatus.NotChecked)

    /** The port as typed, so text that is no number yet stays in the field. */
    private val portText = MutableStateFlow(settingsManager.settings.value.proxy.port.portText())

    /** The stored password: the proxy section's password field shows it as soon as it is drawn. */
    private val password = MutableStateFlow<String?>(settingsManager.settings.value.proxy.password)

    override val state: StateFlow<SettingsViewState.Proxy> =
        combineStates(edited, portText, password, status) { proxy, port, password, status ->
            SettingsViewState.Proxy(
                availableTypes = SettingsViewState.Proxy.Type.entries,
                type = proxy.type.toViewType(),
                configurationUrl = proxy.configurationUrl,
                host = proxy.host,
                port = port,
                username = proxy.username,
                password = password,
                // The whole section is editable: no setting locks the proxy.
                enabled = true,
                systemProxySettingsAvailable = proxy.type == ProxyType.System && Os.current != Os.Linux,
                status = status,
            )
        }

    override fun onSectionExpand(uiGenerator: FusEnums.UIGenerator) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            action = FusEnums.UIAction.EXPAND_SECTION
            generator = uiGenerator
            section = FusEnums.SelfSettingsSection.PROXY
        }
    }

    override fun onProxyTypeChange(newType: SettingsViewState.Proxy.Type) = edit { it.copy(type = newType.toProxyType()) }

    override fun onConfigurationUrlChange(newURL: String) = edit { it.copy(configurationUrl = newURL) }

    override fun onHostChange(newHost: String) = edit { it.copy(host = newHost) }

    override fun onPortChange(newPort: String) {
        portText.value = newPort
        // An empty or non-numeric port is kept as typed and stored as 0, which means "not set".
        edit { it.copy(port = newPort.toIntOrNull() ?: 0) }
    }

    override fun onUsernameChange(newUsername: String) = edit { it.copy(username = newUsername) }

    override fun onPasswordChange(newPassword: String) {
        password.value = newPassword
        edit { it.copy(password = newPassword) }
    }

    override fun openSystemProxySettings() {
        integrationManager.openSystemProxySettings()
    }

    override fun loadPasswordOnce() {
        if (password.value == null) password.value = settingsManager.settings.value.proxy.password
    }

    override suspend fun <T> testConnection(block: suspend () -> T): T? {
        status.value = ConnectionStatus.Connecting
        return try {
            block().also { status.value = ConnectionStatus.Valid }
        } catch (e: CancellationException) {
            status.value = ConnectionStatus.NotChecked
            throw e
        } catch (e: Exception) {
            status.value = ConnectionStatus.Failure(e.message?.notr() ?: trl("Could not connect"))
            null
        }
    }

    override fun save(force: Boolean) {
        val proxy = edited.value
        // Unless forced, an unchanged proxy is not written again.
        if (!force && proxy == settingsManager.settings.value.proxy) return
        // Saving must finish even when the page that asked for it closes.
        nonCancellableCoroutineScope.launch { store(proxy) }
    }

    override fun reset() {
        val proxy = settingsManager.settings.value.proxy
        edited.value = proxy
        portText.value = proxy.port.portText()
        password.value = proxy.password
        status.value = ConnectionStatus.NotChecked
    }

    private fun edit(transform: (ProxySettings) -> ProxySettings) {
        edited.value = transform(edited.value)
        status.value = ConnectionStatus.NotChecked
        // The latest edit is read under the settings lock, so a store that runs late never writes an older one.
        if (isLive) coroutineScope.launch { settingsManager.updateSettings { it.copy(proxy = edited.value) } }
    }

    private fun store(proxy: ProxySettings) {
        settingsManager.updateSettings { it.copy(proxy = proxy) }
    }

    private fun Int.portText(): String = if (this == 0) "" else toString()

    private fun ProxyType.toViewType(): SettingsViewState.Proxy.Type = when (this) {
        ProxyType.System -> SettingsViewState.Proxy.Type.System
        ProxyType.Automatic -> SettingsViewState.Proxy.Type.Automatic
        ProxyType.HTTP -> SettingsViewState.Proxy.Type.HTTP
        ProxyType.SOCKS -> SettingsViewState.Proxy.Type.SOCKS
        ProxyType.Disabled -> SettingsViewState.Proxy.Type.Disabled
    }

    private fun SettingsViewState.Proxy.Type.toProxyType(): ProxyType = when (this) {
        SettingsViewState.Proxy.Type.System -> ProxyType.System
        SettingsViewState.Proxy.Type.Automatic -> ProxyType.Automatic
        SettingsViewState.Proxy.Type.HTTP -> ProxyType.HTTP
        SettingsViewState.Proxy.Type.SOCKS -> ProxyType.SOCKS
        SettingsViewState.Proxy.Type.Disabled -> ProxyType.Disabled
    }
}
