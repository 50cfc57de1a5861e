package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.layout.HSpacer

@Composable
fun EnterpriseAccountCard(
    state: SettingsViewState.Enterprise,
    onLeaveClick: () -> Unit
) {
    val i18n = LocalI18n.current
    val account = state.account
    // The same full name supplies the title, the avatar and the avatar's content description.
    val fullName = account.fullName
    Card(
        title = { Text(text = fullName) },
        subtitle = {
            Column {
                // A null email drops the whole line, including its bottom padding, so the company
                // row moves up under the title.
                account.email?.let { email ->
                    SecondaryText(
                        text = email,
                        modifier = Modifier.padding(bottom = 1.unit)
                    )
                }

                Row {
                    state.companyLogo?.let { logo ->
                        Image(
                            image = logo,
                            contentDescription = "Company logo",
                            modifier = Modifier.height(2.unit)
                        )

                        // The spacer sits inside the let, so without a logo the company link
                        // starts flush with no leading gap.
                        HSpacer(1.unit)
                    }

                    Link(
                        text = state.companyName,
                        url = state.tbeServerUrl
                    )
                }
            }
        },
        // The card passes the icon size it lays the avatar out with.
        icon = {
            Avatar(fullName, contentDescription = fullName, size = it)
        },
        actions = {
            if (state.showLeaveButton) {
                // Shown only when showLeaveButton is set; otherwise the actions slot stays empty.
                Button(
                    text = i18n.tr("Leave…"),
                    onClick = onLeaveClick
                )
            }
        }
    )
}

@Composable
fun EnterpriseCompanyCard(
    state: SettingsViewState.Enterprise,
    onLeaveClick: () -> Unit
) {
    val i18n = LocalI18n.current
    Card(
        title = { Text(text = state.companyName) },
        subtitle = {
            Link(
                text = state.tbeServerUrl,
                url = state.tbeServerUrl
            )
        },
        icon = { size ->
            state.companyLogo?.let { alt ->
                Image(
                    image = alt,
                    modifier = Modifier.size(size)
                )
            }
        },
        actions = {
            if (state.showLeaveButton) {
                Button(
                    text = i18n.tr("Leave…"),
                    onClick = onLeaveClick
                )
            }
        }
    )
}
