/*
 * Builds parts of the main window sidebar in Compose: the anchor shown while an enterprise account
 * signs in, a helper that stacks a company name under other text, an icon-and-text row, and a
 * tooltip wrapper. Two private composition locals carry the sidebar mode spec and the item text
 * color down the tree. The helpers read these locals instead of taking parameters, so values come
 * from a provider above the caller or from the defaults. The sign-in anchor hands its overflow
 * callback through withCompanyName to the company-name Text, which reports whether its single line
 * was cut.
 */
package com.jetbrains.toolbox.ui.mainwindow

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.ui.accounts.Account
import com.jetbrains.toolbox.ui.sidebar.SidebarMode
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * With no provider above the caller, this falls back to a spec built from SidebarMode.default.
 */
private val LocalSidebarModeSpec: ProvidableCompositionLocal<SidebarModeSpec> =
    compositionLocalOf { SidebarModeSpec(SidebarMode.default) }
/**
 * Only the alpha of this color is read here; it fades the company name together with its parent
 * item.
 */
private val LocalSidebarItemTextColor: ProvidableCompositionLocal<Color> =
    compositionLocalOf { defaultSidebarItemTextColor() }
/**
 * Space between icon and text in AnchorContentLayout, one unit as returned by getUnit.
 */
private val SidebarItemGap = 1.getUnit()

@Composable
private fun AuthenticatingEnterpriseAccountAnchorContent(
    account: Account.EnterpriseAuthenticating,
    appUpdates: SelfUpdateViewState,
    onTextOverflow: (Boolean) -> Unit
) {
    val companyName = account.companyName
    // Inside the icon slot, it is the size AnchorContentLayout passes in, applied to the modifier
    // that WithSelfUpdateBadge supplies, so the badge wraps an icon of that size.
    AnchorContentLayout(
        modifier = Modifier.testTag("ENTERPRISE_AUTHENTICATING_MENU_ANCHOR"),
        icon = {
            WithSelfUpdateBadge(appUpdates, account.getPictureUrl()) { imageModifier ->
                ProductRemoteSvgIcon(
                    iconModel = account.getPictureUrl(),
                    contentDescription = null,
                    modifier = imageModifier.size(it)
                )
            }
        },
        text = {
            withCompanyName(
                companyName = companyName,
                onOverflow = onTextOverflow
            ) {
                // The in-progress text is always the first line; a company name, if present, goes
                // below it.
                AccountViewText(
                    primary = stringResource(Res.string.page_sidebar_sign_in_in_progress),
                    modifier = Modifier.testTag("page_sidebar_sign_in_in_progress")
                )
            }
        }
    )
}

@Composable
private fun withCompanyName(
    companyName: String?,
    modifier: Modifier = Modifier,
    textModifier: Modifier = Modifier,
    onOverflow: (Boolean) -> Unit,
    content: @Composable () -> Unit
) {
    // With no company name the content is emitted without the Column, and onOverflow is never
    // called.
    if (companyName == null) return content()

    val sidebarModeSpec = LocalSidebarModeSpec.current
    val tertiaryTextColor = CrystalPalette.General.tertiaryText.current
    // The alphas are multiplied so the caption fades with the item's text; for example, tertiary
    // alpha 0.6 under a parent alpha 0.5 gives 0.3.
    val tertiaryTextColorWithParentAlpha = tertiaryTextColor.copy(
        alpha = tertiaryTextColor.alpha * LocalSidebarItemTextColor.current.alpha
    )

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        content()
        // The company name is only shown while the sidebar is fully expanded
        VerticalExpandShrink(
            visible = sidebarModeSpec.mode == SidebarMode.Full,
            animated = sidebarModeSpec.animated,
            modifier = Modifier.fillMaxWidth()
        ) {
            // hasVisualOverflow is true when the name had to be ellipsized to fit one line, and it
            // is reported on each layout, so the caller sees width changes.
            Text(
                modifier = textModifier,
                style = CrystalTheme.typography.caption.disableFontPadding(),
                text = companyName,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = tertiaryTextColorWithParentAlpha,
                onTextLayout = { onOverflow(it.hasVisualOverflow) }
            )
        }
    }
}

@Composable
private fun AnchorContentLayout(modifier: Modifier = Modifier, icon: @Composable (Dp) -> Unit, text: @Composable () -> Unit) {
    SpacedRow(SidebarItemGap, modifier) {
        // The icon slot receives CompactItemSize converted to dp.
        icon(CompactItemSize.dp)
        text()
    }
}

@Composable
private fun SidebarItemTooltip(text: String, anchor: @Composable () -> Unit) {
    val sidebarModeSpec = LocalSidebarModeSpec.current
    // Nothing is drawn while the sidebar is hidden
    if (sidebarModeSpec.mode == SidebarMode.Hidden) return
    // The compact tooltip style is applied only in Compact mode; in Full mode the default style is
    // used.
    withCompactSidebarItemTooltipStyle(enabled = sidebarModeSpec.mode == SidebarMode.Compact) {
        // The tooltip text stays on one line and is capped at 1024 dp wide.
        Tooltip(
            modifier = Modifier.testTag("page_sidebar_open_item_tooltip"),
            tooltip = {
                Text(
                    modifier = Modifier.testTag("page_sidebar_tooltip_text"),
                    text = text,
                    color = CrystalPalette.General.tertiaryText.current
                )
            },
            singleLineText = true,
            maxWidth = 1024.dp,
            anchor = anchor
        )
    }
}
