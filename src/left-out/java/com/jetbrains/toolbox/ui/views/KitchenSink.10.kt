package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import com.jetbrains.toolbox.ex.compose.unit
import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.layout.VerticalZebra

// This excerpt holds the column and row content builders for the station and IDE services
// sections of the kitchen sink screen. Members used here but declared in other parts:
//
// internal fun Component(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit)
// @Composable private fun stationComponentsItem0(viewmodel: KitchenSinkViewModel, row: RowScope)
// @Composable private fun stationComponentsItem1(viewmodel: KitchenSinkViewModel, row: RowScope)
// @Composable private fun stationComponentsToolList(realToolList: State<*>, viewmodel: KitchenSinkViewModel, column: ColumnScope)
// @Composable private fun stationComponentsDiscovered(discoveredList: State<*>, viewmodel: KitchenSinkViewModel, column: ColumnScope)
// val lambda1740465091Ui: @Composable RowScope.() -> Unit
// val lambda1806667002Ui: @Composable RowScope.() -> Unit
@Composable
private fun ColumnScope.stationComponents(viewmodel: KitchenSinkViewModel) {
    // Components appear in call order.
    Component {
        stationComponentsItem0(viewmodel, this)
    }
    Component {
        stationComponentsItem1(viewmodel, this)
    }
    Component {
        Button(text = "Show test window", onClick = { viewmodel.showTestWindow() })
    }
    Component {
        Button(text = "Show test dialog", onClick = { viewmodel.showTestDialog() })
    }
    // Prebuilt content values are passed straight as the row content instead of being wrapped in a
    // new lambda.
    Component(content = lambda1740465091Ui)
    Component {
        // Collected here, inside this component's content, so a new list value touches only this
        // block. The State object itself is handed on, and its value is read inside the list
        // helper.
        val realToolList = viewmodel.installedTools.collectAsState()
        VerticalZebra(1.unit) {
            stationComponentsToolList(realToolList, viewmodel, this)
        }
    }
    Component {
        // Same pattern as the installed tools list, fed by the discovery service's connections
        // flow.
        val discoveredList = viewmodel.discoveryService.connectionsFlow.collectAsState()
        VerticalZebra(1.unit) {
            stationComponentsDiscovered(discoveredList, viewmodel, this)
        }
    }
    Component(content = lambda1806667002Ui)
}

// Content of the IDE services section: a single sign-out link.
@Composable
private fun ColumnScope.ideServicesComponents(viewmodel: KitchenSinkViewModel) {
    Component {
        Link(text = "Sign out", onClick = { viewmodel.ideServicesSignOut() })
    }
}
