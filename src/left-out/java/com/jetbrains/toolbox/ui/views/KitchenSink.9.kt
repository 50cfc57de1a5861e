/*
 * Compose helpers that add debug controls to a row or column, each button forwarding its click to
 * a KitchenSinkViewModel action. The column helpers read list State values, so Compose redraws
 * their buttons and labels when those lists change.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.Button

@Composable
private fun RowScope.hideAndShowButton(viewmodel: KitchenSinkViewModel) {
    Button("Hide and Show Widget") { viewmodel.hideAndShowWidget() }
}

@Composable
private fun RowScope.showTestPopupButton(viewmodel: KitchenSinkViewModel) {
    Button("Show test popup") { viewmodel.showBasicPopup() }
}

/**
 * Emits one button per installed tool, labelled with name and version, whose click passes only
 * that tool's channelId, so three tools give three buttons.
 */
@Composable
private fun ColumnScope.toolPopupButtons(realToolList: State<List<InstalledToolViewState>>, viewmodel: KitchenSinkViewModel) {
    realToolList.value.forEach {
        Button("Project popup for ${it.name} (${it.version})") { viewmodel.showIdeProjectPopup(it.channelId) }
    }
}

@Composable
private fun ColumnScope.discoveryConnections(discoveredList: State<List<IdeConnection>>, viewmodel: KitchenSinkViewModel) {
    Text("Discovery connections")
    discoveredList.value.forEach {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The safe call yields null when intelliJToolInformation is absent, and the string
            // template then prints the text null.
            Text("${it.productCode}-${it.toolVersion} at ${it.intelliJToolInformation?.installationDirectory}")
            Text("${it.connectionId} ${it.stationCommunicationAddress}")
            Button("Shutdown ${it.productCode}-${it.toolVersion}") {
                viewmodel.servicesIdeShutdown(it)
            }
        }
    }
}
