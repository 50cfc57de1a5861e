/*
 * Builds a Compose debug panel of buttons that exercise notifications, an OK/Cancel dialog, window
 * hiding, onboarding reset, main-thread dispatch and tray icon visibility. ToolboxAppComponents
 * keeps one remembered notification entity that the show and cancel buttons share, so Cancel
 * appears only once a notification exists. Most actions launch a coroutine on the view model's
 * scope, and database writes are wrapped in changeDatabase, whose receiver is handed on as the
 * change scope. The private RowScope helpers each render one section, and the tray section flips
 * visibility read from a state flow.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.platform.notifications.NotificationButton
import com.jetbrains.toolbox.platform.notifications.NotificationCategory
import com.jetbrains.toolbox.platform.notifications.NotificationDuration
import com.jetbrains.toolbox.platform.notifications.NotificationEntity
import com.jetbrains.toolbox.platform.notifications.NotificationIcon
import com.jetbrains.toolbox.platform.notifications.NotificationLink
import com.jetbrains.toolbox.platform.notifications.NotificationSeverity
import com.jetbrains.toolbox.platform.notifications.showNotification
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalNotificationManager
import com.jetbrains.toolbox.ui.LocalWindowManager
import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.rhizome.kernelCoroutineContext
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.services.TrayIconManager
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.layout.SpacedColumn
import org.tinylog.kotlin.Logger

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ToolboxAppComponents(viewmodel: KitchenSinkViewModel) {
    // Scope handed to showCwmNotificationInDatabase, which receives it alongside the database
    // change scope.
    val cs = viewmodel.scope
    // Holds the most recently shown CWM notification; remember keeps it across recompositions, and
    // null means nothing to cancel.
    val notificationEntity = remember { mutableStateOf<NotificationEntity?>(null) }

    FlowRow {
        Button(
            "Show CWM notification",
            primary = true,
            onClick = changeDatabase {
                // The changeDatabase receiver is passed on as the change scope, so the work joins
                // that change.
                showCwmNotificationInDatabase(cs = cs, notificationEntity = notificationEntity, changeScope = this)
            },
        )
        // Reading the state here makes Cancel appear or vanish on recomposition as the entity is
        // set or cleared.
        if (notificationEntity.value != null) {
            Button(
                "Cancel",
                onClick = {
                    viewmodel.scope.launch {
                        // The entity is read when the coroutine runs, then cleared only after the
                        // cancel call returns, so Cancel stays visible until cancellation
                        // finishes.
                        cancelNotification(notificationEntity.value)
                        notificationEntity.value = null
                    }
                },
            )
        }
        Button(
            "Show test warning",
            onClick = changeDatabase {
                // Captured by the handlers below before the notification is created
                lateinit var warningNotification: NotificationEntity
                val category = NotificationCategory("test-warning", trl("Test Warning"))
                // Both handlers read the entity when clicked, so they use the value assigned here.
                warningNotification = showNotification(
                    category,
                    subject = "Very Important!!!".notr(),
                    description = "Session has expired. Auf Wiedersehen!".notr(),
                    icon = NotificationIcon.warning,
                    severity = NotificationSeverity.Warning,
                    primaryAction = NotificationButton.primary("Genau".notr()) {
                        // The primary button and the "Login again" link share this same re-login
                        // path.
                        viewmodel.scope.launch { reLoginFromWarning(warningNotification) }
                    },
                    actions = listOf(
                        NotificationLink.default("Login again".notr()) {
                            viewmodel.scope.launch { reLoginFromWarning(warningNotification) }
                        },
                        NotificationLink.external("Open link".notr(), "https://jetbrains.com"),
                        NotificationLink.external("Open another one".notr(), "https://jetbrains.com"),
                    ),
                    notificationDuration = NotificationDuration.Indefinite,
                )
            },
        )
        // Stays null until the dialog answers, so no result text shows before the first click.
        val okCancelResult = remember { mutableStateOf<String?>(null) }
        Button(
            "Show OK/Cancel",
            onClick = {
                viewmodel.scope.launch {
                    // Suspends until the dialog returns a string, then stores it to trigger
                    // recomposition.
                    okCancelResult.value = viewmodel.showYesCancel()
                }
            },
        )
        okCancelResult.value?.let {
            Text("Result: $it")
        }
        // CompositionLocal.current is composable and can't be read inside onClick, so the manager
        // is captured during composition.
        val windowManager = LocalWindowManager.current
        Button(
            "Hide and notify in 5s",
            onClick = {
                viewmodel.scope.launch {
                    viewmodel.hideAndNotifyInFiveSeconds(windowManager)
                }
            },
        )

        // Captured during composition for the same reason as the window manager above.
        val notificationManager = LocalNotificationManager.current
        Button(
            "Test very real CWM notif",
            onClick = {
                viewmodel.scope.launch {
                    viewmodel.testVeryRealCwmNotif(notificationManager)
                }
            },
        )
    }
}

@Composable
private fun RowScope.ToolboxAppComponentsFlowRow(
  viewmodel: KitchenSinkViewModel,
) {
  // Notification state lives here and is passed into the content so it survives recomposition of
  // the row.
  val notificationEntityDelegate = remember { mutableStateOf<UserNotificationEntity?>(null) }
  // Scope runs on the kernel context derived from the view model's scope
  val cs = rememberCoroutineScope { viewmodel.scope.coroutineContext.kernelCoroutineContext() }
  // Spacing of one unit on both axes separates wrapped items evenly.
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
  // Keyed on the view model and navigator, the lambda is recreated only when either changes, so
  // Link is not handed a new callback each recomposition.
  val onClick = remember(viewmodel, navigator) {
    {
      // Onboarding state is reset before navigating, so the onboarding screen starts fresh.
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
        // Logs the executing thread's name so a click shows whether the block really ran on the
        // main thread.
        viewmodel.queueOnMainThread {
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
    // collectAsState recomposes on each emission, and each branch shows the button that flips the
    // current visibility.
    val visible by trayIconManager.visible.collectAsState()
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
