/*
 * Builds private Compose sections for a debug kitchen-sink screen, each taking the shared
 * KitchenSinkViewModel or a TrayIconManager. The column helpers extend ColumnScope, so they are
 * placed inside vertical containers such as the VerticalZebra in verticalZebraRow. The row helpers
 * extend RowScope and hold their own remembered state, coroutine scope or navigator.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.jetbrains.toolbox.ex.compose.unit
import com.jetbrains.toolbox.rhizome.kernelCoroutineContext
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.services.TrayIconManager
import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.layout.VerticalZebra
import org.tinylog.kotlin.Logger

@Composable
private fun ColumnScope.runOnMainThreadColumn(viewmodel: KitchenSinkViewModel) {
    Text("Run on the main thread:")
    Button("Run", onClick = {
        viewmodel.queueOnMainThread {
            Logger.info("Executed on the thread: " + Thread.currentThread().name + ".")
        }
    })
}

@Composable
private fun ColumnScope.trayIconColumn(trayIconManager: TrayIconManager) {
    Label("Tray icon:")
    // collectAsState recomposes this column whenever visible changes, so the button flips between
    // Hide and Show; with no initial value given, visible must be a StateFlow.
    val visible by trayIconManager.visible.collectAsState()
    if (visible) {
        Button("Hide", onClick = trayIconManager::hide)
    } else {
        Button("Show", onClick = trayIconManager::show)
    }
}

@Composable
private fun RowScope.notificationRow(viewmodel: KitchenSinkViewModel) {
    // Starts as null and survives recomposition; the same state object is handed to every button
    // built by notificationButtons.
    val notificationEntity = remember { mutableStateOf<Any?>(null) }
    // Coroutines launched from this row run in the kernel context of the view model's scope.
    val cs = rememberCoroutineScope { kernelCoroutineContext(viewmodel.scope.coroutineContext) }
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(1.unit),
        verticalArrangement = Arrangement.spacedBy(1.unit),
    ) {
        notificationButtons(viewmodel, cs, notificationEntity)
    }
}

@Composable
private fun RowScope.restartOnboardingRow(viewmodel: KitchenSinkViewModel) {
    val navigator = LocalNavigator.current
    // The onboarding state is reset before navigating, so the Onboarding screen opens after the
    // reset.
    Link("Restart Onboarding", onClick = {
        viewmodel.resetOnboarding()
        navigator.navigate(Screen.Onboarding())
    })
}

@Composable
private fun RowScope.verticalZebraRow(viewmodel: KitchenSinkViewModel) {
    // Gives the run-on-main-thread column a spacing of one unit.
    VerticalZebra(1.unit) {
        runOnMainThreadColumn(viewmodel)
    }
}
