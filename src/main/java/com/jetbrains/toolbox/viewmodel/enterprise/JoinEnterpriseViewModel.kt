package com.jetbrains.toolbox.viewmodel.enterprise

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Joining an organisation from a link: the configuration at [configUrl] is fetched through the proxy settings (which
 * show the connection's status) and offered; accepting it saves it and opens the organisation's login.
 * [cwmConnectionAfter] tells that a remote connection follows the login.
 */
class JoinEnterpriseViewModel(
    val configUrl: String,
    val cwmConnectionAfter: Boolean,
    private val invitationManager: EnterpriseInvitationManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val accountManager: AccountManager,
    val proxySettingsViewModel: SettingsViewModel.Proxy.Transactional,
    private val urlHandler: UrlHandler,
    private val coroutineScope: CoroutineScope,
) {
    sealed interface Screen {
        data class ProposeConfig(val configSuggestion: ToolboxEnterpriseMachineConfigSuggestion) : Screen
        data object Connecting : Screen
        data object ProxySettings : Screen
    }

    data class State(val screen: Screen)

    private val mutableState = MutableStateFlow(State(Screen.Connecting))
    val state: StateFlow<State> = mutableState
    private var suggestion: ToolboxEnterpriseMachineConfigSuggestion? = null
    private var loading: Job? = null

    init {
        testConnection()
    }

    /** Fetches the configuration again; the offer shows once it came, else the connection screen stays. */
    fun testConnection() {
        loading?.cancel()
        loading = coroutineScope.launch {
            suggestion = proxySettingsViewModel.testConnection { invitationManager.readAndValidate(configUrl) }
            showProposeConfig()
        }
    }

    fun onTestConnectionClick() = testConnection()

    fun onTestAgainClick() = testConnection()

    fun showProxySettings() {
        mutableState.value = State(Screen.ProxySettings)
    }

    fun showProposeConfig() {
        mutableState.value = State(suggestion?.let { Screen.ProposeConfig(it) } ?: Screen.Connecting)
    }

    fun onAcceptClick() {
        val accepted = suggestion ?: return
        coroutineScope.launch {
            enterpriseConfigManager.acceptConfigFromLink(accepted)
            invitationManager.done()
            urlHandler.openUrl(accountManager.enterprise.initiateLogin(accepted.config))
        }
    }

    fun onRejectClick() {
        loading?.cancel()
        invitationManager.done()
    }
}
