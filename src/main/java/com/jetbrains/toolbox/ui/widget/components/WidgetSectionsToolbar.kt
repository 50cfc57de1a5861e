/*
 * Lays out a widget toolbar row: a tab strip of sections followed by a main-menu button. The
 * caller's section lists, active id and tab callbacks pass straight into the strip, which takes
 * all width the menu leaves free. The menu reads its callbacks from a composition local and is
 * left out when none are provided. Its anchor tracks hover through one interaction source and
 * switches the account icon tint between the tab-strip idle and hover colors.
 */
package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.components.LocalMainMenuCallbacks
import com.jetbrains.toolbox.ui.components.MainMenu
import com.jetbrains.toolbox.ui.components.mainmenu.AccountAnchorIcon
import com.jetbrains.toolbox.ui.components.mainmenu.MainMenuAnchor
import com.jetbrains.toolbox.ui.components.tabstrip.IconTabIconColor
import com.jetbrains.toolbox.ui.components.tabstrip.IconTabIconHoverColor
import com.jetbrains.toolbox.ui.components.tabstrip.IconTabIconSize
import com.jetbrains.toolbox.ui.components.tabstrip.TabHeight
import com.jetbrains.toolbox.ui.components.tabstrip.TabRowGap
import com.jetbrains.toolbox.ui.components.tabstrip.rememberTabIndication
import com.jetbrains.toolbox.ui.widget.model.SectionId
import org.jetbrains.crystal.layout.SpacedRow

@Composable
fun WidgetSectionsToolbar(
    orderedSections: List<SectionId>,
    hiddenSections: List<SectionId>,
    activeSectionId: SectionId?,
    modifier: Modifier = Modifier,
    onTabClick: (SectionId) -> Unit,
    onShowHiddenSection: (SectionId) -> Unit,
    onShowNotifications: () -> Unit,
) {
    SpacedRow(TabRowGap, modifier = modifier) {
        // Weight 1f lets the strip fill the row after the menu button takes its fixed size, so the
        // button stays at the trailing end.
        SectionStrip(
            orderedSections,
            hiddenSections,
            activeSectionId,
            Modifier.weight(1f),
            onTabClick,
            onShowHiddenSection
        )
        WidgetMainMenu()
    }
}

@Composable
private fun WidgetMainMenu(modifier: Modifier = Modifier) {
    // With no callbacks in scope this composes nothing, and the row holds only the strip.
    val callbacks = LocalMainMenuCallbacks.current ?: return
    MainMenu(
        callbacks = callbacks,
        anchorIndication = rememberTabIndication(false)
    ) { metadata ->
        val interaction = remember { MutableInteractionSource() }
        val hovered by interaction.collectIsHoveredAsState()
        val iconColor = if (hovered) {
            IconTabIconHoverColor.current
        } else {
            IconTabIconColor.current
        }
        // The anchor is a square TabHeight on each side, matching the tabs' height.
        MainMenuAnchor(
            menuMetadata = metadata,
            modifier = modifier
                .size(TabHeight)
                .hoverable(interaction)
        ) {
            AccountAnchorIcon(
                account = callbacks.activeAccount,
                size = IconTabIconSize,
                settingsTint = iconColor
            )
        }
    }
}
