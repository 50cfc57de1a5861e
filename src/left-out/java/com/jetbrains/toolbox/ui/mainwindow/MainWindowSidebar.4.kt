package com.jetbrains.toolbox.ui.mainwindow

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.accounts.Account
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState

/**
 * Anchor for an expired enterprise account: a logo or product icon, then the account name over the
 * company name. onTextOverflow receives true while either line is truncated and false otherwise.
 */
@Composable
private fun ExpiredEnterpriseAccountAnchorContent(
    account: Account.ExpiredEnterprise,
    appUpdates: SelfUpdateViewState,
    onTextOverflow: (Boolean) -> Unit,
) {
    val i18n: I18n = LocalI18n.current
    // Written from layout callbacks below, so remember keeps the last measured result across
    // recompositions.
    val nameHasOverflow = remember { mutableStateOf(false) }
    val companyHasOverflow = remember { mutableStateOf(false) }

    val label = account.name
    val companyName = account.companyName

    // derivedStateOf makes readers react only when the combined flag flips, not on every write to
    // either source.
    val anyOverflow = remember {
        derivedStateOf { nameHasOverflow.value || companyHasOverflow.value }
    }

    // Keyed on the combined value, so the callback fires once per change, starting with false on
    // first composition, rather than on every layout pass.
    LaunchedEffect(anyOverflow.value) {
        onTextOverflow(anyOverflow.value)
    }
    // Without a company name there is nothing that can overflow in the second line
    LaunchedEffect(companyName) {
        if (companyName == null) {
            companyHasOverflow.value = false
        }
    }
    AnchorContentLayout(
        modifier = Modifier.testTag("ENTERPRISE_EXPIRED_MENU_ANCHOR"),
        icon = { iconSize ->
            val companyIconResource = companyName
                ?.let { rememberDominantImageBitmap(it, appUpdates, account.logoUrl, iconSize) }

            if (companyIconResource == null) {
                // With no company name there is no logo to load, so the generic product icon
                // stands in.
                ProductIcon(account.name, Modifier.size(iconSize))
            } else {
                // mergeDescendants makes the logo a single accessibility node announced by the
                // account name.
                Image(
                    modifier = Modifier.size(iconSize)
                        .semantics(mergeDescendants = true) {
                            contentDescription = account.name
                        },
                    bitmap = companyIconResource,
                    contentDescription = account.name
                )
            }
        },
        text = {
            val title = stringResource(CommonRes.enterprise_account_title, i18n)
            val accountNameStyle = JBTextStyle.default.AccountNameStyle

            CompositionLocalProvider(LocalTextSelectionColors provides accountNameStyle.textSelectionColors) {
                Box(Modifier.fillMaxWidth()) {
                    Column {
                        SelectionContainer {
                            TextWithTruncationTooltip(
                                modifier = Modifier.fillMaxWidth()
                                    .wrapContentHeight()
                                    .padding(end = 5.5.dp)
                                    .onGloballyPositioned {
                                        // Runs on every layout pass; writing an unchanged Boolean
                                        // does not trigger recomposition.
                                        nameHasOverflow.value = it.isOverflowed(label)
                                    },
                                text = label,
                                style = accountNameStyle.first.textStyle,
                                overflow = TextOverflow.Ellipsis,
                                singleLine = true
                            )
                        }

                        // Fixed 3dp gap between the two text lines.
                        Spacer(Modifier.height(3.dp))

                        SelectionContainer {
                            // Shows the company name when present, otherwise the generic
                            // enterprise title dimmed to 50% alpha. The semantics description is
                            // always the title, so screen readers announce the account type even
                            // when the company name is displayed.
                            TextWithTruncationTooltip(
                                modifier = Modifier
                                    .wrapContentHeight()
                                    .padding(end = 5.5.dp)
                                    .semantics { this.contentDescription = title }
                                    .onGloballyPositioned {
                                        companyHasOverflow.value = it.isOverflowed(companyName, title)
                                    },
                                text = companyName ?: title,
                                color = if (companyName == null) LocalContentColor.current.copy(alpha = 0.5f) else Color.Unspecified,
                                style = EnterpriseAccountTypeStyle,
                                overflow = TextOverflow.Ellipsis,
                                singleLine = true,
                            )
                        }
                    }
                }
            }
        }
    )
}

/**
 * Same two-line anchor for an active enterprise account, without text selection. Colors come from
 * CollectionRoles, and the fallback icon is the enterprise icon.
 */
@Composable
private fun EnterpriseAccountAnchorContent(
    account: Account.Enterprise,
    appUpdates: SelfUpdateViewState,
    onTextOverflow: (Boolean) -> Unit,
) {
    val nameHasOverflow = remember { mutableStateOf(false) }
    val companyHasOverflow = remember { mutableStateOf(false) }

    val label = account.name
    val companyName = account.companyName
    val anyOverflow = remember {
        derivedStateOf { nameHasOverflow.value || companyHasOverflow.value }
    }

    // Restarts only when the combined flag changes, so the caller is notified once per flip.
    LaunchedEffect(anyOverflow.value) {
        onTextOverflow(anyOverflow.value)
    }

    AnchorContentLayout(
        modifier = Modifier.testTag("ENTERPRISE_AUTHENTICATED_MENU_ANCHOR"),
        icon = { iconSize ->
            val companyIconResource = account.companyName
                ?.let { rememberDominantImageBitmap(it, appUpdates, account.logoUrl, iconSize) }

            if (companyIconResource == null) {
                EnterpriseIcon(
                    modifier = Modifier.size(iconSize)
                )
            } else {
                Image(
                    modifier = Modifier
                        .size(iconSize)
                        .semantics(mergeDescendants = true) {
                            contentDescription = account.name
                        },
                    bitmap = companyIconResource,
                    contentDescription = account.name
                )
            }
        },
        text = {
            val title = stringResource(CommonRes.enterprise_account_title)
            Box(Modifier.fillMaxWidth()) {
                Column {
                    TextWithTruncationTooltip(
                        modifier = Modifier
                            .fillMaxWidth()
                            .wrapContentHeight()
                            .padding(end = 5.5.dp)
                            .onGloballyPositioned {
                                nameHasOverflow.value = it.isOverflowed(label)
                            },
                        text = label,
                        color = CollectionRoles.AccountName.color,
                        style = CollectionRoles.AccountName.textStyle,
                        overflow = TextOverflow.Ellipsis,
                        singleLine = true
                    )

                    Spacer(Modifier.height(3.dp))

                    // The company name falls back to the enterprise title in the meta-info color.
                    // The title stays the accessibility description in both cases.
                    TextWithTruncationTooltip(
                        modifier = Modifier
                            .wrapContentHeight()
                            .padding(end = 5.5.dp)
                            .semantics {
                                contentDescription = title
                            }
                            .onGloballyPositioned {
                                companyHasOverflow.value = it.isOverflowed(companyName, title)
                            },
                        text = companyName ?: title,
                        color = if (companyName == null)
                            CollectionRoles.AccountMetaInfo.color
                        else
                            CollectionRoles.AccountEnterpriseType.color,
                        style = EnterpriseAccountTypeStyle,
                        overflow = TextOverflow.Ellipsis,
                        singleLine = true,
                    )
                }
            }
        }
    )
}
