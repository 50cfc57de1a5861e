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

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ToolboxAppComponents(viewmodel: KitchenSinkViewModel) {
    val cs = viewmodel.scope
    // Remembered across recompositions; null means there is no notification to cancel, which hides
    // the Cancel button.
    val notificationEntity = remember { mutableStateOf<NotificationEntity?>(null) }

    FlowRow {
        Button(
            "Show CWM notification",
            primary = true,
            onClick = changeDatabase {
                // Passes the changeDatabase receiver so the notification is created inside the
                // same database change.
                showCwmNotificationInDatabase(cs = cs, notificationEntity = notificationEntity, changeScope = this)
            },
        )
        if (notificationEntity.value != null) {
            Button(
                "Cancel",
                onClick = {
                    viewmodel.scope.launch {
                        cancelNotification(notificationEntity.value)
                        // Clearing only after the cancel call returns keeps the Cancel button
                        // visible until then; clearing removes it on the next recomposition.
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
                // The handlers read warningNotification only when clicked, after this assignment;
                // running one earlier would throw UninitializedPropertyAccessException.
                warningNotification = showNotification(
                    category,
                    subject = "Very Important!!!".notr(),
                    description = "Session has expired. Auf Wiedersehen!".notr(),
                    icon = NotificationIcon.warning,
                    severity = NotificationSeverity.Warning,
                    primaryAction = NotificationButton.primary("Genau".notr()) {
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
        // Stays null until the first dialog answer, so no result text is shown before then.
        val okCancelResult = remember { mutableStateOf<String?>(null) }
        Button(
            "Show OK/Cancel",
            onClick = {
                viewmodel.scope.launch {
                    okCancelResult.value = viewmodel.showYesCancel()
                }
            },
        )
        okCancelResult.value?.let {
            Text("Result: $it")
        }
        // CompositionLocal values can only be read during composition, so the window manager is
        // captured here for the click handler to use.
        val windowManager = LocalWindowManager.current
        Button(
            "Hide and notify in 5s",
            onClick = {
                viewmodel.scope.launch {
                    viewmodel.hideAndNotifyInFiveSeconds(windowManager)
                }
            },
        )

        // Read during composition for the same reason as the window manager above; the onClick
        // lambda cannot access LocalNotificationManager.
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
