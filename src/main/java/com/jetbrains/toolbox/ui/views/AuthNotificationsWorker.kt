/*
 * Watches account state and shows lasting warning notifications when authentication expires. Two
 * coroutines run in the given scope. One follows the active JBA account and offers a login button.
 * The other pairs the enterprise account with the enterprise config. Each notification is created
 * in a change block and then held by suspending inside useEntity. collectLatest cancels that
 * suspension when a new value arrives.
 */
package com.jetbrains.toolbox.ui.views

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.isOverriddenAuth
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.notifications.NotificationButton
import com.jetbrains.toolbox.platform.notifications.NotificationCategory
import com.jetbrains.toolbox.platform.notifications.NotificationDuration
import com.jetbrains.toolbox.platform.notifications.NotificationIcon
import com.jetbrains.toolbox.platform.notifications.NotificationSeverity
import com.jetbrains.toolbox.platform.notifications.showNotification
import fleet.kernel.change
import fleet.kernel.useEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Shared category for both notifications below, identified by the key "auth".
 */
internal val AuthNotifications = NotificationCategory(
  "auth",
  trl("Authentication"),
)

/**
 * Launches two independent collectors and returns at once; both run until coroutineScope is
 * cancelled.
 */
fun authNotificationsWorker(
  coroutineScope: CoroutineScope,
  accountManager: AccountManager,
  statisticsManager: StatisticsManager,
  urlHandler: UrlHandler,
  enterpriseConfigManager: EnterpriseConfigManager,
) {
  coroutineScope.launch {
    val accountJbaProvider = accountManager.jba
    // collectLatest cancels the previous block, including its awaitCancellation, on each new
    // active account, such as null after logout or a fresh non-expired account after login.
    accountJbaProvider.activeAccount.collectLatest { activeJbaAccount ->
      if (activeJbaAccount?.expired == true) {
        val entity = change {
          showNotification(
            category = AuthNotifications,
            title = trl("Your session has expired. Please log in again."),
            icon = NotificationIcon.Warning,
            severity = NotificationSeverity.Warning,
            buttonAction = NotificationButton.primary(trl("Log in")) {
              // Records the login click as a statistics event before the browser opens.
              statisticsManager.logger.log(
                Fus.Counters.UI.jetBrainsAccount,
                FusEnums.UIAction.LOGIN,
                FusEnums.UIGenerator.MOUSE,
                "Unknown",
              )

              // initiateLogin runs only when the button is clicked, not when the notification is
              // shown.
              urlHandler.openUrl(accountJbaProvider.initiateLogin())
            },
            duration = NotificationDuration.Indefinite,
          )
        }
        // keep the notification alive until the account state changes
        entity.useEntity { awaitCancellation() }
      }
    }
  }

  coroutineScope.launch {
    val accountEnterpriseProvider = accountManager.enterprise
    // combine emits only after both flows have produced a value, then again whenever either
    // changes. A config change alone can therefore raise or drop the warning.
    combine(accountEnterpriseProvider.activeAccount, enterpriseConfigManager.config) { account, config -> account to config }.collectLatest { (activeEnterpriseAccount, enterpriseConfig) ->
      if (enterpriseConfig.isOverriddenAuth() && activeEnterpriseAccount?.expired == true) {
        val entity = change {
          showNotification(
            category = AuthNotifications,
            title = trl("The authorization token provided by your company has expired. Please contact your administrator to resolve the issue. Until then, the Toolbox App will be unable to fetch new updates for you."),
            icon = NotificationIcon.Warning,
            severity = NotificationSeverity.Warning,
            duration = NotificationDuration.Indefinite,
          )
        }
        // This notification has no button because the fix lies with the administrator; it is held
        // the same way as the JBA one.
        entity.useEntity { awaitCancellation() }
      }
    }
  }
}
