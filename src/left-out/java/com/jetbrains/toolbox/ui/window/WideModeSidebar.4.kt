package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.accounts.Account
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState

// Anchor content for an expired enterprise account; reports whether the name or
// company text overflows.
@Suppress("LongMethod")
@Composable
private fun ExpiredEnterpriseAccountAnchorContent(
    account: Account.ExpiredEnterprise,
    appUpdates: SelfUpdateViewState,
    onTextOverflow: (Boolean) -> Unit,
) {
    val i18n = localI18n.current

    // Set from each Text's onTextLayout; remember keeps them across recompositions so the other
    // line's result is not lost.
    var nameHasOverflow by remember { mutableStateOf(false) }
    var companyHasOverflow by remember { mutableStateOf(false) }
    // Positional destructuring takes the first, third and fourth components of account; reordering
    // its properties changes which values land here.
    val (name, _, companyName, companyLogoUrl) = account

    // derivedStateOf changes only when the combined result flips, so the effect below restarts
    // only on a real change, not on every text layout.
    val anyOverflow by remember {
        derivedStateOf {
            nameHasOverflow || companyHasOverflow
        }
    }

    // Also runs on first composition, so the caller always receives an initial value, false until
    // a layout reports overflow.
    LaunchedEffect(anyOverflow) {
        onTextOverflow(anyOverflow)
    }

    // The company Text is only composed while companyName is non-null, so its onTextLayout stops
    // firing once it disappears; without this reset a stale true would keep anyOverflow true.
    LaunchedEffect(companyName) {
        if (companyName == null) {
            // If the company name doesn't exist, it can't have any overflow
            companyHasOverflow = false
        }
    }

    AnchorContentLayout(
        Modifier.testTag("ENTERPRISE_EXPIRED_MENU_ANCHOR"),
        icon = { w ->
            LogoWithAuthenticationAppBadge(
                appUpdates = appUpdates,
                comp = {
                    CompanyLogo(
                        size = WideModeSidebarComponents.MAIN_ANCHOR_LOGO_SIZE,
                        logoUrl = companyLogoUrl,
                        companyName = companyName
                    )
                },
                width = w
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(
                    WideModeSidebarComponents.SPACING_BETWEEN_ANCHOR_TEXT
                ),
                modifier = Modifier
            ) {
                // Without a company name there is no company line, and the name line sits alone.
                companyName?.let {
                    Text(
                        modifier = WideModeSidebarComponents.DescriptionModifier
                            .fillMaxWidth(),
                        style = JetBrainsSansTypography.noWrap.semibold(
                            color = AuthenticationStyle.current.colors.onTextError.copyAlpha(
                                AuthenticationStyle.current.expiredTextAlpha
                            )
                        ),
                        onTextLayout = { textLayout ->
                            companyHasOverflow = textLayout.hasVisualOverflow
                        },
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        text = it
                    )
                }
                // A null name is replaced by the localized expired-account message.
                Text(
                    modifier = WideModeSidebarComponents.DescriptionModifier
                        .fillMaxWidth(),
                    style = JetBrainsSansTypography.noWrap.semibold(
                        color = AuthenticationStyle.current.colors.onSurface
                    ),
                    onTextLayout = { textLayout ->
                        nameHasOverflow = textLayout.hasVisualOverflow
                    },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    text = name ?: i18n.gettext("account.card.error.accountHasExpired")
                )
            }
        },
    )
}

// Anchor content for an authenticated enterprise account; reports whether the name or
// company text overflows.
@Suppress("LongMethod")
@Composable
private fun EnterpriseAccountAnchorContent(
    account: Account.Enterprise,
    appUpdates: SelfUpdateViewState,
    onTextOverflow: (Boolean) -> Unit,
) {
    var nameHasOverflow by remember { mutableStateOf(false) }
    var companyHasOverflow by remember { mutableStateOf(false) }
    // Same positional destructuring as the expired variant; the second component is ignored.
    var (name, _, companyName, companyLogoUrl) = account

    // Same flip-only combination as the expired variant, so onTextOverflow is not called on every
    // layout.
    val anyOverflow by remember {
        derivedStateOf {
            nameHasOverflow || companyHasOverflow
        }
    }

    LaunchedEffect(anyOverflow) {
        onTextOverflow(anyOverflow)
    }

    AnchorContentLayout(
        Modifier.testTag("ENTERPRISE_AUTHENTICATED_MENU_ANCHOR"),
        icon = { w ->
            LogoWithAuthenticationAppBadge(
                appUpdates = appUpdates,
                comp = {
                    CompanyLogo(
                        size = WideModeSidebarComponents.MAIN_ANCHOR_LOGO_SIZE,
                        logoUrl = companyLogoUrl,
                        companyName = companyName ?: name
                    )
                },
                width = w
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(
                    WideModeSidebarComponents.SPACING_BETWEEN_ANCHOR_TEXT
                ),
                modifier = Modifier
            ) {
                Text(
                    style = JetBrainsSansTypography.noWrap.semibold(
                        color = AuthenticationStyle.current.colors.onSurface
                    ),
                    modifier = WideModeSidebarComponents.DescriptionModifier
                        .fillMaxWidth(),
                    onTextLayout = { textLayout ->
                        companyHasOverflow = textLayout.hasVisualOverflow
                    },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    text = companyName
                )
                Text(
                    modifier = WideModeSidebarComponents.DescriptionModifier
                        .fillMaxWidth(),
                    style = JetBrainsSansTypography.noWrap.regular(
                        color = AuthenticationStyle.current.colors.secondary
                    ),
                    onTextLayout = { textLayout ->
                        nameHasOverflow = textLayout.hasVisualOverflow
                    },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    text = name ?: "\u2013",
                )
            }
        },
    )
}
