/*
 * Shows a logged-in JetBrains account as a large item: the full name as title, an avatar built
 * from that name and seeded by the email, an action link to licensesUrl, and a spaced column with
 * one line for each address in allEmails.
 */
package com.jetbrains.toolbox.ui.views.jbaccount

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ui.components.layout.LargeItem
import com.jetbrains.toolbox.ui.components.layout.defaultItemContentPadding
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.layout.SpacedColumn

@Composable
fun JBAccountStaticCard(
    account: SettingsViewState.JetBrainsAccount.LoggedIn,
    licensesUrl: String,
) {
    val i18n = localI18n.current

    LargeItem(
        title = {
            Text(account.fullName)
        },
        contentPadding = defaultItemContentPadding,
        icon = { iconSize ->
            Avatar(
                name = account.fullName,
                seed = account.email,
                size = iconSize,
            )
        },
        action = {
            Link(i18n.tr("Open in Browser"), url = licensesUrl)
        }
    ) {

        SpacedColumn(spacing = 5.dp) {
            // allEmails is one newline-separated string. An empty string still yields one empty
            // Text, and a trailing newline adds an empty last line, because split keeps empty
            // parts.
            account.allEmails.split("\n").forEach {
                Text(it)
            }
        }
    }
}
