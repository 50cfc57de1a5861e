package com.jetbrains.toolbox.ui.accounts

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.enterprise.isOverriddenAuth
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.mime.internal.DataUri
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager

import org.jetbrains.annotations.VisibleForTesting

/**
 * Maps the collected account state to the [Account] shown in the UI. Enterprise state takes
 * precedence over the JetBrains account.
 */
@VisibleForTesting
internal fun accountFrom(inputs: AccountInputs): Account {
  // Positional: follows the constructor order of AccountInputs.
  val (enterpriseAccount, enterpriseConfig, machineConfig, jba, isJbaAuthenticating) = inputs
  return when {
    // Authorization is overridden by the company and there is no valid enterprise account.
    (enterpriseAccount == null || enterpriseAccount.expired) && enterpriseConfig.isOverriddenAuth() -> {
      Account.ExpiredEnterprise(
        name = enterpriseAccount?.fullName,
        email = enterpriseAccount?.email,
        companyName = machineConfig?.companyName,
        companyLogoUrl = machineConfig?.companyLogoUrl?.let { DataUri(it) },
        message = if (enterpriseAccount?.isAdmin == true)
          trl("The authorization token provided by your company has expired")
        else trl("The authorization token provided by your company has expired. Contact your administrator to resolve the issue."),
      )
    }
    // An expired account only reaches this branch when authorization is not overridden, so it
    // still shows as Enterprise here if a machine config exists.
    enterpriseAccount != null && machineConfig != null -> Account.Enterprise(
      name = enterpriseAccount.fullName,
      email = enterpriseAccount.email,
      companyName = machineConfig.companyName,
      companyLogoUrl = machineConfig.companyLogoUrl?.let { DataUri(it) },
      serverUrl = machineConfig.tbeServerUrl,
      isAdmin = enterpriseAccount.isAdmin,
    )
    // A machine config without an enterprise account hides any JetBrains account and any JetBrains
    // login in progress.
    machineConfig != null -> Account.EnterpriseAuthenticating(
      companyName = machineConfig.companyName,
      companyLogoUrl = machineConfig.companyLogoUrl?.let { DataUri(it) },
      serverUrl = machineConfig.tbeServerUrl,
    )
    jba != null -> Account.JetBrains(name = jba.name, email = jba.email)
    // Reached only without an active JetBrains account, so an existing account is shown even while
    // a new login runs.
    isJbaAuthenticating -> Account.JetBrainsAuthenticating
    else -> Account.JetBrainsAnonymous
  }
}

/**
 * Collects the enterprise account, the enterprise config and the JetBrains account state and
 * maps them to the active [Account].
 */
@Composable
internal fun AccountManager.getActiveAccount(): Account {
  val enterpriseConfigManager = LocalEnterpriseConfigManager.current
  // Each collected flow triggers recomposition when it emits, so the returned account follows all
  // three sources.
  val enterpriseAccount = enterprise.activeAccount.collectAsState().value
  val enterpriseConfig = enterpriseConfigManager.config.collectAsState().value
  val machineConfig = enterpriseConfig?.machineConfig
  val jbaProvider = jba
  val jbaAccount = jbaProvider.activeAccount.collectAsState().value
  // Any non-null auth state counts as a login in progress.
  val isJbaLoggingIn = jbaProvider.authState.collectAsState().value != null
  val inputs = AccountInputs(
    enterpriseAccount = enterpriseAccount,
    enterpriseConfig = enterpriseConfig,
    machineConfig = machineConfig,
    jba = jbaAccount?.let { JbaSnapshot(it.fullName, it.email) },
    isJbaAuthenticating = isJbaLoggingIn,
  )
  return accountFrom(inputs)
}

/**
 * The account the UI shows: the enterprise account when the machine belongs to an organisation,
 * else the JetBrains account, or none.
 */
sealed interface Account {
  data object JetBrainsAnonymous : Account

  data object JetBrainsAuthenticating : Account

  data class JetBrains(val name: String, val email: String) : Account

  data class Enterprise(
    val name: String,
    val email: String,
    val companyName: String,
    val companyLogoUrl: DataUri?,
    val serverUrl: String?,
    val isAdmin: Boolean,
  ) : Account

  data class EnterpriseAuthenticating(val companyName: String, val companyLogoUrl: DataUri?, val serverUrl: String?) : Account

  /**
   * The organisation's authorization token has expired; [message] says what to do.
   */
  data class ExpiredEnterprise(
    val name: String?,
    val email: String?,
    val companyName: String?,
    val companyLogoUrl: DataUri?,
    val message: LocalizableString,
  ) : Account
}
