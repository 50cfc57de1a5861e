/*
 * Composables for the sidebar's account area, covering anonymous, authenticated and expired
 * enterprise accounts. The anchor functions wrap an icon or avatar in a MainMenuAnchor of the
 * given size, with a MainMenuMetadata built from the self-update state. The text functions render
 * labels through TextWithOverflow and report overflow changes to the caller. All labels take their
 * color from LocalSidebarItemTextColor.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.ex.compose.unit
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.mime.DataUri
import com.jetbrains.toolbox.ui.components.TextWithOverflow
import com.jetbrains.toolbox.ui.components.layout.views.MainMenuAnchor
import com.jetbrains.toolbox.ui.components.layout.views.MainMenuMetadata
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * With no ancestor providing a value, this resolves to Color.Unspecified, and every label below
 * passes that on as its color.
 */
private val LocalSidebarItemTextColor: ProvidableCompositionLocal<Color> = compositionLocalOf { Color.Unspecified }

@Composable
private fun anonymousAccountMenuAnchor(appUpdates: SelfUpdateViewState, browserLogin: Boolean, size: Dp) {
    // The second metadata argument is false here, and browserLogin is forwarded as the third. The
    // anchor and its content share the same size.
    MainMenuAnchor(
        metadata = MainMenuMetadata(appUpdates, false, browserLogin),
        modifier = Modifier.size(size)) {
        anonymousAccountMenuAnchorContent(size)
    }
}

@Composable
private fun anonymousAccountZebra(
    i18n: I18n,
    onTextOverflow: (Boolean) -> Unit,
    loginBadgeAlpha: State<Float>,
    loginBadgeHasVisualOverflow: MutableState<Boolean>) {
    // Overflow callbacks and badge state are passed through unchanged, so the caller owns
    // loginBadgeHasVisualOverflow and sees its updates.
    HorizontalZebra(0.75.unit) {
        anonymousAccountZebraContent(
            i18n = i18n,
            onTextOverflow = onTextOverflow,
            loginBadgeAlpha = loginBadgeAlpha,
            loginBadgeHasVisualOverflow = loginBadgeHasVisualOverflow)
    }
}

@Composable
private fun authenticatedAccountMenu(
    appUpdates: SelfUpdateViewState,
    name: String,
    email: String,
    size: Dp) {
    MainMenuAnchor(
        metadata = MainMenuMetadata(appUpdates, false, false),
        modifier = Modifier.size(size)) {

        // The name becomes the avatar's text, while the email is passed as its hue input instead.
        Avatar(
            text = name,
            hue = email,
            size = size)
    }
}

@Composable
private fun authenticatedAccountText(
    name: String,
    onTextOverflow: (Boolean) -> Unit) {
    // The caller's overflow callback is passed straight through, unlike expiredNameText, which
    // writes into a state object.
    TextWithOverflow(
        text = name,
        modifier = Modifier.testTag("JB_AUTHENTICATED_MENU_ANCHOR_TEXT"),
        color = LocalSidebarItemTextColor.current,
        onOverflowStateChange = onTextOverflow
    )
}

@Composable
private fun expiredEnterpriseAccountMenu(
    companyName: String?,
    appUpdates: SelfUpdateViewState,
    companyLogoUrl: DataUri,
    size: Dp) {
    // The null-company branch skips MainMenuAnchor entirely. Only the other branch passes true as
    // the second metadata argument.
    if (companyName == null) {
        // Without a company there is nothing to show but a warning sign
        Icon(
            id = GenericImageKeys.warning,
            size = size,
            tint = CrystalPalette.Statuses.yellow.current)
    } else {
        MainMenuAnchor(
            metadata = MainMenuMetadata(appUpdates, true, false),
            modifier = Modifier.size(size)) {
            CompanyIcon(
                logoUrl = companyLogoUrl,
                size = size,
                name = companyName)
        }
    }
}

@Composable
private fun expiredNameText(
    name: String?,
    i18n: I18n,
    nameHasOverflow: MutableState<Boolean>) {
    // When name is null, the label falls back to the translated "Access token expired" text.
    TextWithOverflow(
        text = name ?: i18n.tr("Access token expired"),
        modifier = Modifier.testTag("ENTERPRISE_EXPIRED_MENU_ANCHOR_TEXT"),
        color = LocalSidebarItemTextColor.current,
        onOverflowStateChange = remember { { hasOverflow: Boolean -> nameHasOverflow.value = hasOverflow } })
}
