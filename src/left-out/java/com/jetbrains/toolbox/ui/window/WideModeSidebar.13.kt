/*
 * Composable pieces for an enterprise-account menu anchor in the sidebar, in authenticated,
 * authenticating and expired variants. The icon composables wrap CompanyIcon in a MainMenuAnchor
 * sized to the given Dp and built from the self-update state. The text composables show the
 * company name and account name and report text overflow back to the caller, mostly by writing
 * into MutableState flags the caller owns. Label color comes from LocalSidebarItemTextColor, which
 * is Unspecified unless a parent provides a value.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.mime.DataUri
import com.jetbrains.toolbox.ui.components.TextWithOverflow
import com.jetbrains.toolbox.ui.components.layout.views.MainMenuAnchor
import com.jetbrains.toolbox.ui.components.layout.views.MainMenuMetadata
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState

// Text color used by the sidebar item labels.
private val LocalSidebarItemTextColor = compositionLocalOf { Color.Unspecified }


/**
 * Same shape as the authenticated text variant but with an expired-state test tag, and with the
 * overflow handling and the inner name text delegated to helpers; i18n is only passed through to
 * the inner helper.
 */
@Composable
private fun ExpiredEnterpriseAccountAnchorContentLambda11(
  companyName: String,
  companyHasOverflow: MutableState<Boolean>,
  name: String,
  i18n: I18n,
  nameHasOverflow: MutableState<Boolean>,
) {
  withCompanyName(
    companyName,
    textModifier = Modifier.testTag("ENTERPRISE_EXPIRED_MENU_ANCHOR_DESCRIPTION_TEXT"),
    onOverflow = { ExpiredEnterpriseAccountAnchorContentLambda11_0_0(companyHasOverflow, it) },
  ) {
    ExpiredEnterpriseAccountAnchorContentLambda11_1(name, i18n, nameHasOverflow)
  }
}

@Composable
private fun EnterpriseAccountAnchorContentLambda9(
  appUpdates: SelfUpdateViewState,
  companyLogoUrl: DataUri,
  companyName: String,
  name: String,
  size: Dp,
) {
  // These flags differ from the authenticating variant only in the third argument, which is true
  // there.
  val menuMetadata = MainMenuMetadata(appUpdates, false, false)
  MainMenuAnchor(menuMetadata, Modifier.size(size)) {
    // The account name is passed here, while the authenticating variant calls CompanyIcon without
    // it.
    CompanyIcon(companyLogoUrl, size, companyName, name)
  }
}

@Composable
private fun EnterpriseAccountAnchorContentLambda10(
  companyName: String,
  companyHasOverflow: MutableState<Boolean>,
  name: String,
  nameHasOverflow: MutableState<Boolean>,
) {
  withCompanyName(
    companyName,
    textModifier = Modifier.testTag("ENTERPRISE_AUTHENTICATED_MENU_ANCHOR_DESCRIPTION_TEXT"),
    onOverflow = { companyHasOverflow.value = it },
  ) {
    TextWithOverflow(
      text = name,
      modifier = Modifier.testTag("ENTERPRISE_AUTHENTICATED_MENU_ANCHOR_TEXT"),
      color = LocalSidebarItemTextColor.current,
      onOverflow = { nameHasOverflow.value = it },
    )
  }
}

@Composable
private fun AuthenticatingEnterpriseAccountAnchorContentLambda0(
  appUpdates: SelfUpdateViewState,
  companyLogoUrl: DataUri,
  companyName: String,
  size: Dp,
) {
  val menuMetadata = MainMenuMetadata(appUpdates, false, true)
  MainMenuAnchor(menuMetadata, Modifier.size(size)) {
    CompanyIcon(companyLogoUrl, size, companyName)
  }
}

@Composable
private fun AuthenticatingEnterpriseAccountAnchorContentLambda1(
  companyName: String,
  onTextOverflow: (Boolean) -> Unit,
) {
  // Overflow is forwarded straight to the caller's callback instead of being stored in state here.
  TextWithOverflow(
    text = companyName,
    modifier = Modifier.testTag("ENTERPRISE_AUTHENTICATING_MENU_ANCHOR_TEXT"),
    color = LocalSidebarItemTextColor.current,
    onOverflow = onTextOverflow
  )
}
