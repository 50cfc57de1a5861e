/*
 * Builds two Compose sections for a kitchen-sink screen. The station section renders five row
 * composables, then a live list of discovered connections, each with a shutdown button, and
 * finally a line showing the Toolbox service connection. The IDE-services section offers only a
 * sign-out link.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.layout.SpacedColumn

@Composable
internal fun StationComponentsContent(viewmodel: KitchenSinkViewModel, scope: ColumnScope) {
  Component { stationComponentsRow0(viewmodel, this) }
  Component { stationComponentsRow1(viewmodel, this) }
  Component { stationComponentsRow2(viewmodel, this) }
  Component { stationComponentsRow3(viewmodel, this) }
  Component { stationComponentsRow4(viewmodel, this) }
  Component {
    // collectAsState without an initial value requires a StateFlow, so each new emission
    // recomposes this list.
    val discoveredList by viewmodel.discoveryService.connectionsFlow.collectAsState()

    SpacedColumn(1.unit) {
      // display discovery services result
      Text(text = "Discovery connections")
      // An empty list leaves just the heading.
      discoveredList.forEach {
        Column {
          // When intelliJToolInformation is null, the template prints "null" for the directory.
          Text(text = "${it.productCode}-${it.toolVersion} at ${it.intelliJToolInformation?.installationDirectory}")
          Text("${it.connectionId} ${it.stationCommunicationAddress}")
          // The click hands the whole connection object to the view model.
          Button("Shutdown ${it.productCode}-${it.toolVersion}") { viewmodel.servicesIdeShutdown(it) }
        }
      }
    }
  }

  // display Toolbox services result
  Component { Text(text = "Toolbox service connection $toolboxServices") }
}


@Composable
internal fun IdeServicesContent(viewmodel: KitchenSinkViewModel, scope: ColumnScope) {

  Component {
    // IDE services sign-out link
    Link(text = "Sign out") { viewmodel.ideServicesSignOut() }
  }

}
