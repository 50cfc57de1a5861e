/*
 * Groups showcase sections into two private columns. GatewayComponents stacks the Dialogs, List
 * and Truncated text sections, and only the dialogs section receives the DialogManager.
 * StationComponents stacks the Buttons and States sections, and only the states section receives
 * the view model.
 */
package com.jetbrains.toolbox.ui.views
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.platform.fileType.images.FileTypeImageKeys
import com.jetbrains.toolbox.platform.fileType.images.allKeys
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.images.allKeys
import com.jetbrains.toolbox.platform.images.internal.JetBrainsImageKeys
import com.jetbrains.toolbox.platform.images.internal.ThirdPartyImageKeys
import com.jetbrains.toolbox.platform.images.internal.allKeys
import com.jetbrains.toolbox.ui.services.TrayIconManager
import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
private fun GatewayComponents(dialogManager: DialogManager) {
    // Gateway sections are spaced by 3.unit, wider than the 2.unit used between the station
    // sections.
    SpacedColumn(spacing = 3.unit) {
        // The dialog manager is passed through by name, so the dialogs demo works with the
        // caller's instance and not one of its own.
        Section("Dialogs") { DialogsComponents(dialogManager = dialogManager) }
        Section("List") { ListComponents() }
        Section("Truncated text") { TruncatedTextComponents() }
    }
}

@Composable
private fun StationComponents(viewmodel: KitchenSinkViewModel) {
    SpacedColumn(spacing = 2.unit) {
        Section("Buttons") { ButtonsComponents() }
        // StatesComponents is the only section here that depends on the view model, so it is the
        // only one that takes it.
        Section("States") { StatesComponents(viewmodel = viewmodel) }
    }
}

