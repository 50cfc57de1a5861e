/*
 * Builds the accounts part of the settings screen by merging eight state flows into one
 * SettingsViewState.Accounts, which is recomputed when any input changes. The inputs are the
 * enterprise config and account, the JBA account and auth state, a local troubleshooting flag,
 * enterprise policy settings, and the Google accounts and auth state. User actions flow the other
 * way: login opens the URL from initiateLogin. Logout and leaveEnterprise run on appCoroutineScope
 * and read the current state value to find which account id to remove. Most click handlers also
 * record a usage counter through statisticsManager.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.accounts.GoogleAccount
import com.jetbrains.toolbox.accounts.GoogleAccountProvider
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.accounts.jba.JetBrainsAccountConfig
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.enterprise.EnterpriseConfig
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.image.internal.ImageCache
import com.jetbrains.toolbox.platform.image.internal.getImage
import com.jetbrains.toolbox.platform.mime.DataUri
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class LocalAccountsSettingsViewModel(
    private val enterpriseConfigManager: EnterpriseConfigManager,
    enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    private val jetBrainsAccountProvider: JetBrainsAccountProvider,
    override val googleAccountProvider: GoogleAccountProvider,
    private val imageCache: ImageCache,
    private val statisticsManager: StatisticsManager,
    private val urlHandler: UrlHandler,
    jbaConfig: JetBrainsAccountConfig,
    private val appCoroutineScope: CoroutineScope,
    uiCoroutineScope: CoroutineScope
) : SettingsViewModel.Accounts {
    /**
     * Local flag fed into state; while true, the JBA section shows Troubleshooting whatever the
     * real login status is.
     */
    private val isTroubleshooting = MutableStateFlow(false)

    private var loginCancelledState = false

    /**
     * The lambda receives the latest value of each flow by position, so its parameter list must
     * keep the same order and types as the flows above.
     */
    override val state = combineStates(
        enterpriseConfigManager.config,
        enterpriseAccountProvider.activeAccount,
        jetBrainsAccountProvider.activeAccount,
        jetBrainsAccountProvider.authState,
        isTroubleshooting,
        enterpriseToolboxSettingsProvider.settings,
        googleAccountProvider.accounts,
        googleAccountProvider.authState
    ) { config: EnterpriseConfig?,
        enterpriseAccount: ToolboxEnterpriseAccount?,
        jbaAccount: JetBrainsAccount?,
        jbaAuthState: String?,
        isTroubleshooting: Boolean,
        enterpriseToolboxSettings: EnterpriseToolboxSettings?,
        googleAccounts: List<GoogleAccount>,
        googleAuthState: String? ->

        val enterprise = if (config != null) {
            val enterpriseAccount = enterpriseAccount?.let {
                SettingsViewState.Enterprise.Account(
                    id = it.id,
                    fullName = it.fullName,
                    email = it.email
                )
            } // may be null if not logged in yet

            val tbeCompanyName = config.machineConfig.companyName
            val tbeServerUrl = config.machineConfig.tbeServerUrl

            // The logo arrives as a data URI string and is cached through imageCache; it stays
            // null when there is no URL or caching yields null.
            val logoImage = config.machineConfig.companyLogoUrl?.let { dataUri ->
                imageCache.cacheImage(DataUri(dataUri))?.let {
                    getImage(it)
                }
            }

            // The remove button is hidden for admin-level configs and when the policy
            // blockTbaWhenReLoginRequired is true. A missing settings object or a null value
            // counts as not blocking, so isAdminLevel=false with settings=null shows the button.
            val tbeShowRemoveAccountButton =
                !config.isAdminLevel && enterpriseToolboxSettings?.blockTbaWhenReLoginRequired?.value != true

            SettingsViewState.Enterprise(
                enterpriseAccount,
                logoImage,
                tbeCompanyName,
                tbeServerUrl,
                tbeShowRemoveAccountButton
            )
        } else {
            null
        }

        // Precedence is Troubleshooting, then LoggedIn, then LoggingIn while an auth state string
        // exists, then LoggedOut unless enterprise settings turn the login off, in which case null
        // drops the section.
        val jetBrainsAccount = if (isTroubleshooting) {
            SettingsViewState.JetBrainsAccount.Troubleshooting
        } else if (jbaAccount != null) {
            val email = jbaAccount.email
            // A blank fullName falls back to the email and is then trimmed. allEmails lists the
            // primary email first and removes duplicates, so email x with linked [y, x, z] gives
            // "x\ny\nz".
            SettingsViewState.JetBrainsAccount.LoggedIn(
                id = jbaAccount.id,
                fullName = jbaAccount.fullName.ifBlank { email }.trim(),
                email = email,
                allEmails = (listOf(email) + jbaAccount.linkedEmails).distinct().joinToString("\n"),
                isInternal = jbaAccount.isInternal
            )
        } else if (jbaAuthState != null) {
            SettingsViewState.JetBrainsAccount.LoggingIn
        } else if (enterpriseToolboxSettings == null || enterpriseToolboxSettings.showJetBrainsAccountLogin.value) {
            SettingsViewState.JetBrainsAccount.LoggedOut
        } else {
            null
        }

        // Only the first Google account is shown; with no accounts, a non-null auth state means a
        // login is in progress.
        val googleAccount = googleAccounts.firstOrNull()?.let {
            SettingsViewState.GoogleAccount.LoggedIn(
                id = it.id,
                fullName = it.fullName,
                email = it.email
            )
        }
            ?: if (googleAuthState != null) SettingsViewState.GoogleAccount.LoggingIn else SettingsViewState.GoogleAccount.LoggedOut

        SettingsViewState.Accounts(jetBrainsAccount, enterprise, googleAccount)
    }

    /**
     * The sign-up link follows config changes by mapping the urls state.
     */
    override val jbaSignUpUrl = jbaConfig.urls.mapState { it.signupUrl }

    /**
     * Emits Unit only for LoggedIn events marked automatic. It is shared lazily in the UI scope,
     * so upstream collection starts with the first collector, and earlier events are not replayed.
     */
    override val loggedInAutomatically: SharedFlow<Unit> =
        jetBrainsAccountProvider.authEvent.filter { it is AuthEvent.LoggedIn && it.automatically }
            .map {}
            .shareIn(uiCoroutineScope, SharingStarted.Lazily)

    /**
     * Only records a usage counter; it opens nothing.
     */
    override fun onCreateAccountClicked() {
        statisticsManager.logger.log(
            Fus.Counters.UI.jetBrainsAccount,
            FusEnums.UIAction.REGISTER,
            FusEnums.UIGenerator.MOUSE,
            "Unknown"
        )
    }

    /**
     * Clearing the flag lets state fall back to the real account status.
     */
    override fun endTroubleshooting() {
        isTroubleshooting.value = false
    }

    override fun startTroubleshooting() {
        statisticsManager.logger.log(
            Fus.Counters.UI.jetBrainsAccount,
            FusEnums.UIAction.TROUBLESHOOT,
            FusEnums.UIGenerator.MOUSE,
            "Unknown"
        )
        isTroubleshooting.value = true
    }

    override fun leaveEnterprise() {
        // The enterprise account, if any, is logged out before leaving the organization. Both
        // calls share one runCatching, so a failing logout skips leaveOrganization, and the error
        // is logged instead of thrown.
        appCoroutineScope.launch {
            // The id comes from the derived state, so it is the account the screen currently
            // shows.
            val account = state.value.enterprise?.account
            runCatching {
                if (account != null) enterpriseAccountProvider.logout(account.id)
                enterpriseConfigManager.leaveOrganization()
            }.onFailure {
                Logger.error(it, "Cannot leave organization")
            }
        }
    }

    override fun login() {
        statisticsManager.logger.log(
            Fus.Counters.UI.jetBrainsAccount,
            FusEnums.UIAction.LOGIN,
            FusEnums.UIGenerator.MOUSE,
            "Unknown"
        )
        // The URL to open is whatever initiateLogin returns.
        urlHandler.openUrl(jetBrainsAccountProvider.initiateLogin())
    }

    override fun logout() {
        appCoroutineScope.launch {
            statisticsManager.logger.log(
                Fus.Counters.UI.jetBrainsAccount,
                FusEnums.UIAction.LOGOUT,
                FusEnums.UIGenerator.MOUSE,
                "Unknown"
            )
            // Only a LoggedIn state carries an id. In Troubleshooting, LoggingIn, LoggedOut or a
            // null section nothing is logged out, although the counter was already recorded.
            val loggedInViewModel = state.value.jetBrainsAccount as? SettingsViewState.JetBrainsAccount.LoggedIn
                ?: return@launch
            jetBrainsAccountProvider.logout(loggedInViewModel.id)
        }
    }

    override fun cancelLogin() {
        jetBrainsAccountProvider.cancelLogin()
        loginCancelledState = true
    }
}
