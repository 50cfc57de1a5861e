/*
 * Reduces the active organisation account to a signed-in flag, and each change of that flag starts
 * or stops two endless loops in the given scope. collectLatest cancels the loops of the previous
 * value, so signing out stops both. Signing in again starts them afresh, each with a full wait
 * before its first action.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.enterprise.EnterpriseSettingsControlIntervalsProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * While an organisation account is signed in, fetches the organisation's settings again at the server's interval
 * and checks at the forced interval that forced settings are still in place.
 */
class EnterpriseSettingsController(
  accountManager: AccountManager,
  private val settingsControlIntervalsProvider: EnterpriseSettingsControlIntervalsProvider,
  private val enterpriseForcedSettingsInfoProviders: List<EnterpriseForcedSettingsChecker>,
  private val enterpriseSettingsRefresher: EnterpriseSettingsRefresher,
  coroutineScope: CoroutineScope,
) {
  init {
    coroutineScope.launch {
      // distinctUntilChanged means switching from one organisation account to another does not
      // restart the loops, because the flag stays true.
      accountManager.enterprise.activeAccount.map { it != null }.distinctUntilChanged().collectLatest { signedIn ->
        if (signedIn) coroutineScope {
          launch {
            while (true) {
              // The interval is read again on each pass, so a value the provider changes takes
              // effect from the next wait.
              delay(settingsControlIntervalsProvider.settingsUpdateInterval)
              enterpriseSettingsRefresher.refreshSettings()
            }
          }
          launch {
            while (true) {
              delay(settingsControlIntervalsProvider.forcedSettingsUpdateInterval)
              enterpriseForcedSettingsInfoProviders.forEach {
                // A failing checker is logged and skipped, so the remaining checkers still run and
                // the loop continues.
                runCatching { it.ensureForcedSettingsAreApplied() }.onFailure { e -> Logger.warn(e) { "Forced settings check failed" } }
              }
            }
          }
        }
      }
    }
  }
}
