package com.jetbrains.toolbox.ui.accounts

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState

import com.jetbrains.toolbox.accounts.AccountManager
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
    (enterpriseAccount == null || enterpriseAccount.expired) && isOverriddenAuth(enterpriseConfig) -> {
      Account.ExpiredEnterprise(
        userName = enterpriseAccount?.fullName,
        userEmail = enterpriseAccount?.email,
        enterpriseName = machineConfig?.companyName,
        enterpriseLogo = machineConfig?.companyLogoUrl?.let { DataUri(it) },
        message = if (enterpriseAccount?.isAdmin == true)
          trl("The authorization token provided by your company has expired")
        else trl("The authorization token provided by your company has expired. Contact your administrator to resolve the issue."),
      )
    }
    // An expired account only reaches this branch when authorization is not overridden, so it
    // still shows as Enterprise here if a machine config exists.
    enterpriseAccount != null && machineConfig != null -> Account.Enterprise(
      userName = enterpriseAccount.fullName,
      userEmail = enterpriseAccount.email,
      enterpriseName = machineConfig.companyName,
      enterpriseLogo = machineConfig.companyLogoUrl?.let { DataUri(it) },
      enterpriseServer = machineConfig.tbeServerUrl,
      isAdmin = enterpriseAccount.isAdmin,
    )
    // A machine config without an enterprise account hides any JetBrains account and any JetBrains
    // login in progress.
    machineConfig != null -> Account.EnterpriseAuthenticating(
      enterpriseName = machineConfig.companyName,
      enterpriseLogo = machineConfig.companyLogoUrl?.let { DataUri(it) },
      enterpriseServer = machineConfig.tbeServerUrl,
    )
    jba != null -> Account.JetBrains(userName = jba.name, userEmail = jba.email)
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
