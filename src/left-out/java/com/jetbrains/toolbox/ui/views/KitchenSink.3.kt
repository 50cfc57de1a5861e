package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.jetbrains.toolbox.ex.compose.unit
import com.jetbrains.toolbox.platform.actions.PresenterScope
import com.jetbrains.toolbox.platform.actions.Requirement
import com.jetbrains.toolbox.ui.LocalEntityRendererHelper
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.rhizome.KitchenSinkTabEntity
import com.jetbrains.toolbox.ui.services.TrayIconManager
import com.jetbrains.toolbox.ui.window.KnownWindowIds
import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.layout.VerticalZebra

// This file shows part of the KitchenSink screen: the sections for IDE services,
// utilities and tabs, and the setup of a demo action. Members used here but declared
// in other parts of the screen:
//   fun ViewScope.KitchenSink(viewmodel: KitchenSinkViewModel, trayIconManager: TrayIconManager)
//   private fun ToolboxAppComponents(viewmodel: KitchenSinkViewModel, trayIconManager: TrayIconManager)
//   private fun GatewayComponents(dialogManager: DialogManager)
//   private fun StationComponents(viewmodel: KitchenSinkViewModel)
//   private fun ideServicesColumnContent(viewmodel: KitchenSinkViewModel, scope: ColumnScope)
//   private fun utilsColumnContent(scope: ColumnScope)

// Demo action presenter: hidden outside the main window, does nothing when performed.
private fun PresenterScope.actionContextDemoPresenter(windowId: Requirement<*>) {
    // Any window other than the main one hides the action, not only a missing or unknown window.
    isHidden = getValue(windowId) != KnownWindowIds.mainWindow
    callback {
    }
}

@Composable
private fun IdeServicesComponents(viewmodel: KitchenSinkViewModel) {
    VerticalZebra(2.unit) {
        // The zebra's receiver serves as the column scope that the content function adds its rows
        // to.
        ideServicesColumnContent(viewmodel, this)
    }
}

@Composable
private fun UtilsComponents() {
    VerticalZebra(3.unit) {
        utilsColumnContent(this)
    }
}

@Composable
private fun kitchenSinkToolboxSection(viewScope: ViewScope, viewModel: KitchenSinkViewModel, trayIconManager: TrayIconManager) {
    viewScope.section.fill {
        ToolboxAppComponents(viewModel, trayIconManager)
    }
}

@Composable
private fun kitchenSinkGatewaySection(viewScope: ViewScope, viewModel: KitchenSinkViewModel) {
    viewScope.section.fill {
        GatewayComponents(viewModel.dialogManager)
    }
}

@Composable
private fun kitchenSinkStationSection(viewScope: ViewScope, viewModel: KitchenSinkViewModel) {
    viewScope.section.fill {
        StationComponents(viewModel)
    }
}

@Composable
private fun kitchenSinkIdeServicesSection(viewScope: ViewScope, viewModel: KitchenSinkViewModel) {
    viewScope.section.fill {
        IdeServicesComponents(viewModel)
    }
}

@Composable
private fun kitchenSinkTabSection(viewScope: ViewScope, tab: KitchenSinkTabEntity) {
    viewScope.section.fill {
        // The renderer helper is whatever the composition provides at this point, so the section
        // must be composed under that provider.
        LocalEntityRendererHelper.current.renderDynamic(tab.content)
    }
}

@Composable
private fun kitchenSinkSection7(viewScope: ViewScope) {
    viewScope.section.fill {
        UtilsComponents()
    }
}

@Composable
private fun kitchenSinkSection8(viewScope: ViewScope) {
    viewScope.section.fill {
        // This section takes the dialog manager from the composition local, while the Gateway
        // section takes it from the view model.
        DebugComponents(LocalDialogManager.current)
    }
}

@Composable
private fun kitchenSinkSection9(viewScope: ViewScope) {
    viewScope.section.fill {
        ErrorsComponent()
    }
}

// Stores the index of the tab the user picked; the event generator is not used.
private fun kitchenSinkTabSelectionHandler(selectedTabIndexState: MutableState<Int>): (Int, EventGenerator) -> Unit {
    // The delegate writes through to the caller's MutableState, so each call replaces its value
    // and Compose recomposes whatever reads it. The index is stored as given, with no range check.
    var selectedTabIndex by selectedTabIndexState
    return { index, _ ->
        selectedTabIndex = index
    }
}
