/*
 * Builds the sidebar's settings item and the account item that shows the active account. The
 * settings item wraps MainMenu and keeps its own open-dropdown state, which it shares with
 * MainMenu and reads back for the hover pointer. The account item reads the active account from
 * LocalAccountManager and the self-update state, and AccountAnchorContentFactory picks the content
 * for the account's subtype. While an update is being applied, the icon slot shows a spinner
 * instead of the icon or avatar. The sidebar mode comes from LocalSidebarModeSpec, which falls
 * back to SidebarModeSpec(SidebarMode.default) when no value is provided.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.accounts.Account
import com.jetbrains.toolbox.ui.accounts.activeAccount
import com.jetbrains.toolbox.ui.components.layout.views.MainMenu
import com.jetbrains.toolbox.ui.sidebar.SidebarMode
import com.jetbrains.toolbox.viewmodel.mainmenu.MainMenuViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState

import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.crystal.animations.fastTween

/**
 * CompositionLocal that provides the current [SidebarModeSpec].
 */
internal val LocalSidebarModeSpec = compositionLocalOf { SidebarModeSpec(SidebarMode.default) }

/**
 * Settings button with expandable menu
 */
@Composable
private fun SettingsSidebarItem(selfUpdateViewModel: SelfUpdateViewModel, mainMenuViewModel: MainMenuViewModel) {
  // The expanded flag picks both the hover pointer and the value given to unreachableFor: 100 when
  // expanded, 10000 otherwise.
  val sidebarMode = LocalSidebarModeSpec.current
  // MainMenu gets this same MutableState, so its dropdown state is visible here; while the
  // dropdown is open the pointer stays Default even when the sidebar is collapsed.
  val isDropdownOpen = remember { mutableStateOf(false) }
  MainMenu(
    selfUpdateViewModel = selfUpdateViewModel,
    mainMenuViewModel = mainMenuViewModel,
    isDropdownOpen = isDropdownOpen
  ) { _ ->
    AnchorContentLayout(
      modifier = Modifier.pointerHoverIcon(if (sidebarMode.expanded || isDropdownOpen.value) PointerIcon.Default else PointerIcon.Hand),
      icon = {
        val appUpdates = selfUpdateViewModel.state.collectAsState().value
        if (appUpdates is SelfUpdateViewState.SelfUpdateStateWithUpdate && appUpdates.isApplying) {
          // The icon size comes from AnchorContentLayout as `it`. Only a SelfUpdateStateWithUpdate
          // with isApplying true shows the spinner; an update that is available but not being
          // applied still shows the icon.
          CircularProgressIndicator(modifier = Modifier.size(it))
        }
        else {
          // The content description is null.
          Icon(
            iconApplication,
            null,
            modifier = Modifier.size(it),
            tint = LocalContentColor.current
          )
        }
      },
      text = {
        Text(
          text = LocalI18n.current("Settings"),
          color = LocalContentColor.current,
          modifier = Modifier.unreachableFor(if (sidebarMode.expanded) 100 else 10000, false)
        )
      }
    )
  }
}

/**
 * Account button for the active account
 */
@Composable
private fun AccountSidebarItem(selfUpdateViewModel: SelfUpdateViewModel, onOverflow: (Boolean) -> Unit) {
  // The active account is read at each composition, so the shown content follows whatever account
  // the manager reports.
  val accountManager = LocalAccountManager.current
  // collectAsState makes this item recompose when the self-update state changes; onOverflow is
  // passed on unchanged as onTextOverflow.
  AccountAnchorContentFactory(
    account = accountManager.activeAccount,
    appUpdates = selfUpdateViewModel.state.collectAsState().value,
    onTextOverflow = onOverflow
  )
}

/**
 * Factory for creating account buttons
 */
@VisibleForTesting
@Composable
fun AccountAnchorContentFactory(account: Account, appUpdates: SelfUpdateViewState, onTextOverflow: (Boolean) -> Unit) {
  // The first matching branch wins, so ExpiredEnterprise is tested before Enterprise. Both
  // JetBrains authenticating and anonymous accounts use the anonymous content and differ only in
  // the browserLogin flag: true for authenticating, false for anonymous.
  when (account) {
    is Account.ExpiredEnterprise -> ExpiredEnterpriseAccountAnchorContent(account, appUpdates, onTextOverflow)
    is Account.Enterprise -> EnterpriseAccountAnchorContent(account, appUpdates, onTextOverflow)
    is Account.EnterpriseAuthenticating -> AuthenticatingEnterpriseAccountAnchorContent(account, appUpdates, onTextOverflow)
    is Account.JetBrains -> AuthenticatedAccountAnchorContent(account, appUpdates, onTextOverflow)
    is Account.JetBrainsAuthenticating -> AnonymousAccountAnchorContent(true, appUpdates, onTextOverflow)
    is Account.JetBrainsAnonymous -> AnonymousAccountAnchorContent(false, appUpdates, onTextOverflow)
  }
}

/**
 * Account button in anonymous mode
 */
@Composable
private fun AnonymousAccountAnchorContent(browserLogin: Boolean, appUpdates: SelfUpdateViewState, onTextOverflow: (Boolean) -> Unit) {
  val sidebarModeSpec = LocalSidebarModeSpec.current
  val i18n = LocalI18n.current
  // Starts as true, so the badge alpha targets 0 until the first callback reports false.
  var loginBadgeHasVisualOverflow by remember { mutableStateOf(true) }
  // When the sidebar mode is animated the fade uses fastTween; otherwise snap jumps straight to
  // the target.
  val loginBadgeAlpha by animateFloatAsState(
    targetValue = if (loginBadgeHasVisualOverflow) {
      0f
    }
    else {
      // When visible, the badge uses the ambient content alpha rather than full opacity, so it
      // matches the text around it.
      LocalContentAlpha.current
    },
    animationSpec = if (sidebarModeSpec.animated) fastTween() else snap()
  )
  // The test tag lets tests find this anchor.
  AnchorContentLayout(
    modifier = Modifier.testTag("JB_ANONYMOUS_MENU_ANCHOR"),
    icon = { iconSize: Dp ->
      if (appUpdates is SelfUpdateViewState.SelfUpdateStateWithUpdate && appUpdates.isApplying) {
        CircularProgressIndicator(modifier = Modifier.size(iconSize))
      }
      else {
        // The avatar size is fixed at 20.dp and does not use the iconSize passed in; browserLogin
        // is passed through as isBrowserLogin.
        AvatarImage(
          accountAvatar = AnonymousSidebarProfileIcon(
            LocalContentColor.current,
            true
          ),
          isBrowserLogin = browserLogin,
          contentDescription = null,
          modifier = Modifier.size(20.dp)
        )
      }
    },
    text = {
      Row(Modifier.unreachableFor(100, false), verticalAlignment = Alignment.CenterVertically) {
        // Each value this callback reports is sent to onTextOverflow, so the caller can react to
        // the label's state.
        Text(
          text = i18n("mainmenu.action.jetbrains_account.anonymous"),
          color = LocalContentColor.current,
          modifier = Modifier.weight(1f, false).onTextPresentedVisually { onTextOverflow(it) }.weight(1f, true)
        )
        // The login badge fades in only while it fits next to the label
        LoginBadge(
          modifier = Modifier.alpha(loginBadgeAlpha).onTextPresentedVisually { loginBadgeHasVisualOverflow = it }
        )
      }
    }
  )
}

/**
 * Account button for authenticated JetBrains account
 */
@Composable
private fun AuthenticatedAccountAnchorContent(account: Account.JetBrains, appUpdates: SelfUpdateViewState, onTextOverflow: (Boolean) -> Unit) {
  // The destructuring uses Account.JetBrains's component1 and component2, taken as name and email.
  val (name, email) = account
  // The test tag lets tests find this anchor.
  AnchorContentLayout(
    modifier = Modifier.testTag("JB_AUTHENTICATED_MENU_ANCHOR"),
    icon = { iconSize: Dp ->
      if (appUpdates is SelfUpdateViewState.SelfUpdateStateWithUpdate && appUpdates.isApplying) {
        // This uses the same isApplying check as the other items, so all account kinds show the
        // spinner the same way.
        CircularProgressIndicator(modifier = Modifier.size(iconSize))
      }
      else {
        // The initials are the first character of the name, so an empty name gives empty initials.
        // The URL is always null here, and the email serves as the content description.
        AvatarImage(
          accountAvatar = AccountLibAvatar(
            avatarURL = null,
            color = LocalContentColor.current,
            initials = name.take(1)
          ),
          isBrowserLogin = false,
          contentDescription = email,
          modifier = Modifier.size(20.dp)
        )
      }
    },
    text = {
      Column(modifier = Modifier.unreachableFor(300, false)) {
        // The name is drawn at 13.sp and fills the column width; its callback values go to
        // onTextOverflow, as in the anonymous content.
        Text(
          text = name,
          color = LocalContentColor.current,
          style = LocalTextStyle.current.copy(fontSize = 13.sp),
          modifier = Modifier.fillMaxWidth().onTextPresentedVisually { onTextOverflow(it) }
        )
      }
    }
  )
}
