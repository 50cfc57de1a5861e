/*
 * Renders the sidebar's settings entry as a dropdown anchor for the main menu popup. The popup and
 * the anchor share one expanded flag, so the anchor's chevron follows the menu's open state.
 * Tooltips inside are moved to the cursor and get compact styling only in compact sidebar mode.
 * The account item reports whether its text overflows, and that flag feeds the anchor tooltip.
 */
package com.jetbrains.toolbox.ui.mainwindow

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.DpOffset
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.ui.components.mainmenu.withMainMenuAnchorTooltip
import com.jetbrains.toolbox.ui.sidebar.SidebarMode
import com.jetbrains.toolbox.viewmodel.mainmenu.MainMenuViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import org.jetbrains.crystal.SelectAnchor
import org.jetbrains.crystal.theme.LocalTooltipStyle

@Composable
private fun SettingsSidebarItem(
    selfUpdateViewModel: SelfUpdateViewModel,
    mainMenuViewModel: MainMenuViewModel,
) {
    // Read once and used twice: for the compact tooltip check and to pick the settings icon.
    val modeSpec = LocalSidebarModeSpec.current
    // Remembered, so the open state survives recomposition; the same object goes to the popup and
    // its value goes to the anchor.
    val expandedState = remember { mutableStateOf(false) }

    MainMenuPopup(
        expandedState = expandedState,
        menuViewModel = mainMenuViewModel,
    ) { menuMetadata ->
        val style = LocalTooltipStyle.current
        // Tooltips of this item follow the cursor, slightly above it.
        CompositionLocalProvider(
            LocalTooltipStyle provides style.copy(
                placement = TooltipPlacement.CursorPoint(offset = DpOffset(0.unit, (-4).unit)),
            )
        ) {
            withCompactSidebarItemTooltipStyle(enabled = modeSpec.mode == SidebarMode.Compact) {
                // The account item's overflow callback sets this, and the change recomposes the
                // tooltip wrapper with the new value.
                var textHasOverflow by remember { mutableStateOf(false) }
                withMainMenuAnchorTooltip(
                    metadata = menuMetadata,
                    textHasOverflow = textHasOverflow,
                ) {
                    SelectAnchor(
                        expandedState = expandedState.value,
                        showChevron = true,
                        horizontalPadding = FullSidebarItemPadding,
                        iconContent = { modifier -> settingsModeIcon(modeSpec, modifier) },
                    ) {
                        AccountSidebarItem(
                            selfUpdateViewModel = selfUpdateViewModel,
                            onOverflow = remember {
                                { overflow: Boolean ->
                                    textHasOverflow = overflow
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Used as the anchor's horizontal padding.
 */
private val FullSidebarItemPadding = PaddingValues(0.75.unit)
