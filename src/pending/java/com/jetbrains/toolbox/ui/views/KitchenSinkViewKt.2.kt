package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.rhizome.kernelCoroutineContext
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.services.TrayIconManager
import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.layout.SpacedColumn
import org.tinylog.kotlin.Logger

@Composable
private fun RowScope.ToolboxAppComponentsFlowRow(
  viewmodel: KitchenSinkViewModel,
) {
  // Held across recompositions and passed down so the content reads and replaces the same entity;
  // starts empty as null.
  val notificationEntityDelegate = remember { mutableStateOf<UserNotificationEntity?>(null) }
  // Scope runs on the kernel context derived from the view model's scope
  val cs = rememberCoroutineScope { viewmodel.scope.coroutineContext.kernelCoroutineContext() }
  FlowRow(
    horizontalArrangement = Arrangement.spacedBy(getUnit(1)),
    verticalArrangement = Arrangement.spacedBy(getUnit(1)),
  ) {
    ToolboxAppComponentsFlowRowContent(cs, viewmodel, notificationEntityDelegate)
  }
}

@Composable
private fun RowScope.ToolboxAppComponentsRestartOnboarding(
  viewmodel: KitchenSinkViewModel,
) {
  val navigator = LocalNavigator.current
  // Keyed on both so the lambda is rebuilt only when the view model or navigator changes.
  val onClick = remember(viewmodel, navigator) {
    {
      // Onboarding is reset before navigating, so the new screen is created after the reset has
      // run.
      viewmodel.resetOnboarding()
      navigator.navigate(Screen.Onboarding())
    }
  }
  Link("Restart Onboarding", onClick = onClick)
}

@Composable
private fun RowScope.ToolboxAppComponentsRunColumn(
  viewmodel: KitchenSinkViewModel,
) {
  SpacedColumn(getUnit(1)) {
    Text("Run on the main thread:")
    val onClick = remember(viewmodel) {
      {
        viewmodel.queueOnMainThread {
          // Logs the executing thread's name so the main-thread dispatch can be checked.
          Logger.info("Executed on the thread: ${Thread.currentThread().name}.")
        }
      }
    }
    Button("Run", onClick = onClick)
  }
}

@Composable
private fun RowScope.ToolboxAppComponentsTrayRow(
  trayIconManager: TrayIconManager,
) {
  SpacedColumn(getUnit(1)) {
    Label("Tray icon:")
    // Collecting as state recomposes on every visibility change, swapping the buttons.
    val visible by trayIconManager.visible.collectAsState()
    // Each button sets the opposite of the current visibility.
    if (visible) {
      val onClick = remember(trayIconManager) {
        { trayIconManager.setVisible(false) }
      }
      Button("Hide", onClick = onClick)
    } else {
      val onClick = remember(trayIconManager) {
        { trayIconManager.setVisible(true) }
      }
      Button("Show", onClick = onClick)
    }
  }
}
