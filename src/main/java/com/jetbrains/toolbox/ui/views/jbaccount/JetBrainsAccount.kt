/*
 * Renders the JetBrains Account screen from the view model's state flow. When the account is
 * logged in, it shows an account card followed by one collapsible island per license section;
 * otherwise it navigates back after a short pause. License entries come from
 * LicenseInfoViewEntity.all(), grouped by section, and each group is handed to JBLicenseSection.
 */
package com.jetbrains.toolbox.ui.views.jbaccount

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfoViewEntity
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.components.layout.views.ViewOld
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitle
import com.jetbrains.toolbox.ui.navigation.localNavigator
import com.jetbrains.toolbox.viewmodel.jbaccount.JBAccountViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.delay
import org.jetbrains.crystal.SectionIsland
import org.jetbrains.crystal.layout.CollapsibleColumn
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.SpacedColumn

@Composable
fun JetBrainsAccount(model: JBAccountViewModel) {
    val viewState by model.state.collectAsState()

    val account = viewState.account
    if (account !is SettingsViewState.JetBrainsAccount.LoggedIn) {
        // Navigate back if user is not logged in.
        val navigator = localNavigator.current
        // Keyed on account, so the delayed back navigation restarts if the not-logged-in value
        // changes. The return below keeps the account content from composing in the meantime.
        LaunchedEffect(account) {
            // short pause before going back
            delay(100)
            navigator.back()
        }
        return
    }

    // groupBy keeps each section's entries in the order all() returns them, and toSortedMap orders
    // the sections by their key's natural ordering rather than by first appearance. This runs
    // again on every recomposition.
    val groupedByLicenseInfo =
        LicenseInfoViewEntity.all().groupBy { it.section }.toSortedMap()

    ViewOld(
        viewTitle = ViewTitle(notr("JetBrains Account"))
    ) {
        ScrollableColumn(
            padding = PaddingValues(horizontal = 1.unit, vertical = 2.5.unit)
        ) {
            SpacedColumn(spacing = 1.unit) {
                SectionIsland {
                    // The account card gets both the logged-in account and the license URL from
                    // the same collected state.
                    JBAccountStaticCard(account, viewState.licenseUrl)
                }
                groupedByLicenseInfo.forEach { (licenseSection, licenses) ->
                    val i18n = localI18n.current
                    JBLicenseSection(
                        title = licenseSection.title.localize(i18n),
                        accessibleTitle = licenseSection.accessibleTitle.localize(i18n),
                        licenses = licenses
                    )
                }
            }
        }
    }
}

@Composable
fun JBLicenseSection(title: String, accessibleTitle: String, licenses: List<LicenseInfoViewEntity>) {
    SectionIsland {
        // expanded = false, so every license section starts collapsed until the user opens it.
        CollapsibleColumn(
            titleContent = { Text(title) },
            accessibleContent = accessibleTitle,
            expanded = false,
        ) {
            SpacedColumn(spacing = 1.5.unit) {
                licenses.forEach { licenseInfo ->
                    JBLicenseCard(licenseInfo)
                }
            }
        }
    }
}
