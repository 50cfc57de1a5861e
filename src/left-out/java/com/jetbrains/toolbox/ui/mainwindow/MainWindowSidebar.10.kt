/*
 * Composables that draw the sidebar's enterprise account entry for expired, authenticated and
 * authenticating accounts. Icon wrappers call AccountAnchorIcon, and menu anchors wrap those icons
 * in MainMenuAnchor with self-update metadata. Description composables hand a company name and an
 * inner name text to withCompanyName. Overflow results from the texts are written into
 * MutableState<Boolean> flags owned by the caller. Label color comes from
 * LocalSidebarItemTextColor, which stays Color.Unspecified unless an ancestor provides a value.
 */
package com.jetbrains.toolbox.ui.mainwindow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.accounts.Account
import com.jetbrains.toolbox.ui.components.MainMenuMetadata
import com.jetbrains.toolbox.ui.components.TextWithOverflow
import com.jetbrains.toolbox.ui.components.mainmenu.AccountAnchorIcon
import com.jetbrains.toolbox.ui.components.mainmenu.MainMenuAnchor
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState

/** Text color used by the sidebar item labels. */
private val LocalSidebarItemTextColor: ProvidableCompositionLocal<Color> = compositionLocalOf { Color.Unspecified }

@Composable
private fun ExpiredEnterpriseIcon(account: Account.ExpiredEnterprise, size: Dp) {
    AccountAnchorIcon(account, size)
}

@Composable
private fun ExpiredEnterpriseMenuAnchor(
    companyName: String?,
    account: Account.ExpiredEnterprise,
    appUpdates: SelfUpdateViewState,
    size: Dp,
) {
    // With no company name, the bare icon is shown without the MainMenuAnchor wrapper and its
    // update metadata.
    if (companyName == null) {
        AccountAnchorIcon(account, size)
    } else {
        // The second MainMenuMetadata argument is true here, while the authenticated anchor passes
        // false.
        MainMenuAnchor(
            MainMenuMetadata(appUpdates, true, false),
        ) {
            ExpiredEnterpriseIcon(account, size)
        }
    }
}

@Composable
private fun ExpiredEnterpriseNameText(name: String?, i18n: I18n, nameHasOverflow: MutableState<Boolean>) {
    // A null name falls back to the translated expired-token message. Each overflow report from
    // the text is stored in nameHasOverflow.
    TextWithOverflow(
        name ?: i18n.tr("Access token expired"),
        Modifier.testTag("ENTERPRISE_EXPIRED_MENU_ANCHOR_TEXT"),
        LocalSidebarItemTextColor.current,
    ) { hasOverflow ->
        nameHasOverflow.value = hasOverflow
    }
}

@Composable
private fun ExpiredEnterpriseDescription(
    companyName: String?,
    companyHasOverflow: MutableState<Boolean>,
    name: String?,
    i18n: I18n,
    nameHasOverflow: MutableState<Boolean>,
) {
    // Overflow of the company-name text goes to companyHasOverflow, while the inner name text
    // reports into its own flag.
    withCompanyName(
        companyName = companyName,
        textModifier = Modifier.testTag("ENTERPRISE_EXPIRED_MENU_ANCHOR_DESCRIPTION_TEXT"),
        onOverflow = { companyHasOverflow.value = it },
    ) {
        ExpiredEnterpriseNameText(name, i18n, nameHasOverflow)
    }
}

@Composable
private fun EnterpriseIcon(account: Account.Enterprise, size: Dp) {
    AccountAnchorIcon(account, size)
}

@Composable
private fun EnterpriseMenuAnchor(
    appUpdates: SelfUpdateViewState,
    account: Account.Enterprise,
    size: Dp,
) {
    MainMenuAnchor(
        MainMenuMetadata(appUpdates, false, false),
    ) {
        EnterpriseIcon(account, size)
    }
}

@Composable
private fun EnterpriseNameText(name: String, nameHasOverflow: MutableState<Boolean>) {
    // Here the name is non-null, so unlike the expired variant there is no fallback text.
    TextWithOverflow(
        name,
        Modifier.testTag("ENTERPRISE_AUTHENTICATED_MENU_ANCHOR_TEXT"),
        LocalSidebarItemTextColor.current,
    ) { hasOverflow ->
        nameHasOverflow.value = hasOverflow
    }
}

@Composable
private fun EnterpriseDescription(
    companyName: String?,
    companyHasOverflow: MutableState<Boolean>,
    name: String,
    nameHasOverflow: MutableState<Boolean>,
) {
    withCompanyName(
        companyName = companyName,
        textModifier = Modifier.testTag("ENTERPRISE_AUTHENTICATED_MENU_ANCHOR_DESCRIPTION_TEXT"),
        onOverflow = { companyHasOverflow.value = it },
    ) {
        EnterpriseNameText(name, nameHasOverflow)
    }
}

/**
 * Like the other icon wrappers, this only forwards to AccountAnchorIcon.
 */
@Composable
private fun AuthenticatingEnterpriseIcon(account: Account.EnterpriseAuthenticating, size: Dp) {
    AccountAnchorIcon(account, size)
}
