/*
 * Builds the sidebar entries for settings and for the active account. The account entry takes the
 * active account from the composition-local account manager and the self-update state from its
 * view model. It then dispatches on the account subtype to pick anchor content, whose icon and
 * text go into a shared layout. A sidebar mode spec, read from a composition local, decides
 * whether changes animate or snap. Overflow of the account text is reported upward through a
 * callback.
 */
package com.jetbrains.toolbox.ui.mainwindow

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.material.LocalContentAlpha
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.ui.localAccountManager
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.accounts.Account
import com.jetbrains.toolbox.ui.accounts.getActiveAccount
import com.jetbrains.toolbox.ui.components.MainMenu
import com.jetbrains.toolbox.ui.components.layout.views.rememberStandardMainMenuCallbacks
import com.jetbrains.toolbox.ui.sidebar.SidebarMode
import com.jetbrains.toolbox.viewmodel.mainmenu.MainMenuViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.crystal.animations.fastTween

@Composable
private fun SettingsSidebarItem(selfUpdateViewModel: SelfUpdateViewModel, mainMenuViewModel: MainMenuViewModel) {
  val modeSpec = LocalSidebarModeSpec.current
  // The same state is handed to the menu and to its anchor content, so both share one open/closed
  // value that survives recomposition.
  val expandedState = remember { mutableStateOf(false) }
  MainMenu(
    callbacks = rememberStandardMainMenuCallbacks(selfUpdateViewModel, mainMenuViewModel),
    anchorContent = { metadata ->
      SettingsSidebarItemContent(modeSpec, expandedState, selfUpdateViewModel, metadata)
    },
    expandedState = expandedState
  )
}

@Composable
private fun AccountSidebarItem(selfUpdateViewModel: SelfUpdateViewModel, onOverflow: (Boolean) -> Unit) {
  val accountManager = localAccountManager.current
  val account = accountManager.getActiveAccount()
  // Collecting as state recomposes this item whenever the self-update state emits, so the anchor
  // content always gets the latest value.
  val appUpdates by selfUpdateViewModel.state.collectAsState()
  AccountAnchorContentFactory(account, appUpdates, onOverflow)
}

@VisibleForTesting
@Composable
fun AccountAnchorContentFactory(
  account: Account,
  appUpdates: SelfUpdateViewState,
  onTextOverflow: (Boolean) -> Unit
) {
  // Subtypes are tested in order, so ExpiredEnterprise wins over Enterprise if an account is both.
  // Authenticating and anonymous JetBrains accounts share one content, told apart by a boolean.
  when (account) {
    is Account.ExpiredEnterprise -> ExpiredEnterpriseAccountAnchorContent(account, appUpdates, onTextOverflow)
    is Account.Enterprise -> EnterpriseAccountAnchorContent(account, appUpdates, onTextOverflow)
    is Account.EnterpriseAuthenticating -> AuthenticatingEnterpriseAccountAnchorContent(account, appUpdates, onTextOverflow)
    is Account.JetBrains -> AuthenticatedAccountAnchorContent(account, appUpdates, onTextOverflow)
    is Account.JetBrainsAuthenticating, is Account.JetBrainsAnonymous ->
      AnonymousAccountAnchorContent(account is Account.JetBrainsAuthenticating, appUpdates, onTextOverflow)
  }
}

@Composable
private fun AnonymousAccountAnchorContent(browserLogin: Boolean, appUpdates: SelfUpdateViewState, onTextOverflow: (Boolean) -> Unit) {
  val modeSpec = LocalSidebarModeSpec.current
  val i18n = localI18n.current
  // Starts as true, so the badge begins at alpha 0 and only fades in once the state is set to
  // false.
  val loginBadgeHasVisualOverflow = remember {
    mutableStateOf(true)
  }
  // The login badge stays hidden while it overflows its space.
  val loginBadgeAlpha = animateFloatAsState(
    if (loginBadgeHasVisualOverflow.value) 0F else LocalContentAlpha.current,
    if (modeSpec.animated) fastTween() else snap()
  )
  // The account object is rebuilt from the flag so the icon gets a concrete Account value.
  val account = if (browserLogin) Account.JetBrainsAuthenticating else Account.JetBrainsAnonymous
  AnchorContentLayout(
    Modifier.testTag("JB_ANONYMOUS_MENU_ANCHOR"),
    icon = { size -> AnonymousAccountIcon(appUpdates, browserLogin, account, size) },
    text = { AnonymousAccountText(i18n, onTextOverflow, loginBadgeAlpha, loginBadgeHasVisualOverflow) }
  )
}

@Composable
private fun AuthenticatedAccountAnchorContent(account: Account.JetBrains, appUpdates: SelfUpdateViewState, onTextOverflow: (Boolean) -> Unit) {
  val name = account.name

  AnchorContentLayout(
    Modifier.testTag("JB_AUTHENTICATED_MENU_ANCHOR"),
    icon = { size -> AuthenticatedAccountIcon(appUpdates, account, size) },
    text = { AuthenticatedAccountText(name, onTextOverflow) }
  )
}

/**
 * With no provider above, the spec falls back to SidebarMode.default.
 */
private val LocalSidebarModeSpec = compositionLocalOf<SidebarModeSpec> { SidebarModeSpec(SidebarMode.default) }
