/*
 * Defines what the main menu needs from its host: view models, statistics, the active account,
 * update state, and the actions it can trigger. Composables read the implementation from a
 * composition local, which stays null unless a provider supplies one.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.staticCompositionLocalOf
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.accounts.Account
import com.jetbrains.toolbox.viewmodel.mainmenu.MainMenuViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel

interface MainMenuCallbacks {
  val selfUpdateViewModel: SelfUpdateViewModel

  val mainMenuViewModel: MainMenuViewModel

  val statisticsManager: StatisticsManager

  val activeAccount: Account

  val overriddenAuthNotification: Boolean

  fun isCheckingForUpdate(): Boolean

  fun onOpenAccount()

  fun onOpenSettings()

  fun onOpenHelp()

  fun onJbaLogIn()

  fun onJbaSignUp()

  fun onJbaCancelLogin()

  fun onJbaTroubleshoot()

  fun onOpenJbaUserGuide(url: String)

  fun onOpenEnterpriseUrl(url: String)

  fun onOpenWhatsNewInApp()

}

/**
 * Replacing the provided value recomposes everything below the provider.
 */
val LocalMainMenuCallbacks = staticCompositionLocalOf<MainMenuCallbacks?> { null }
