/*
 * Builds an onboarding screen on the wizard section of the receiving ViewScope. Caller content
 * goes into the scrollable area, and a composed footer is passed alongside it. The footer stacks
 * the uaSection slot above a vertically centred row holding the primary button, then the
 * languageAndRegion slot.
 */
package com.jetbrains.toolbox.ui.views.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.components.layout.views.ViewSectionScrollableAreaScope
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow

@Composable
internal fun ViewScope.OnboardingLayout(
    content: @Composable ViewSectionScrollableAreaScope.() -> Unit,
    uaSection: @Composable () -> Unit,
    primaryButton: @Composable RowScope.() -> Unit,
    languageAndRegion: @Composable RowScope.() -> Unit
) = section.wizard(
    footer = {
        OnboardingFooterLayout(uaSection, primaryButton, languageAndRegion)
    },
    content = content
)

@Composable
private fun OnboardingFooterLayout(
    uaSection: @Composable () -> Unit,
    primaryButton: @Composable RowScope.() -> Unit,
    languageAndRegion: @Composable RowScope.() -> Unit
) {
    // getUnit(4) sets the gap between uaSection and the row, and getUnit(2) sets the gap between
    // the row's two slots.
    SpacedColumn(getUnit(4)) {
        uaSection()
        SpacedRow(getUnit(2), verticalAlignment = Alignment.CenterVertically) {
            primaryButton()
            languageAndRegion()
        }
    }
}
