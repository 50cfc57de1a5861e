/*
 * A scrollable Compose screen of buttons, each exercising one notification or window feature: a
 * notification entity with its own Cancel button, a warning that waits and then cleans up, an
 * OK/Cancel prompt whose answer is printed, hiding to the tray before notifying, and a long
 * notification sent through the notification manager. Handlers are built once with remember, keyed
 * on the view model and the other objects they capture, and do their work by launching coroutines.
 * Values shared between handlers live in Compose mutable state, so writes from those coroutines
 * recompose the row.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.manager.NotificationManager
import com.jetbrains.toolbox.platform.notifications.NotificationEntity
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalNotificationManager
import com.jetbrains.toolbox.ui.LocalWindowManager
import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import kotlin.time.Duration.Companion.seconds

/**
 * The opt-in is needed because FlowRow belongs to the experimental layout API.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ToolboxAppComponents(viewmodel: KitchenSinkViewModel, cs: CoroutineScope) {
    Column(modifier = Modifier.fillMaxSize()) {
        // Only this inner column scrolls, so content taller than the window stays reachable while
        // the outer column fills the space.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
        ) {
            Title("App components")
            Text("A collection of platform-specific components")
            // Holds the entity from the most recent press of the first button; it is read by the
            // delayed clear and the Cancel handler, and while it is null the Cancel button is not
            // composed.
            var notificationEntity by remember { mutableStateOf<NotificationEntity?>(null) }
            FlowRow {
                // The lambda takes a ChangeScope because changeDatabase turns it into the click
                // handler; it is rebuilt whenever viewmodel or cs changes.
                val showNotification = remember(viewmodel, cs) {
                    { changeScope: ChangeScope ->
                        val entity = NotificationEntity(NotificationManager.ApplicationNotification.newBuilder()
                            .setService("/test")
                            .setBody("Hello from Toolbox")
                            .setCount(1)
                            .build())
                        // Setting the state before launching the timer makes the Cancel button
                        // appear on the next recomposition.
                        notificationEntity = entity
                        // After five seconds the entity is cleared, if it is still the one held,
                        // without cancelling it through the provider, which hides the Cancel button again.
                        cs.launch {
                            delay(5.seconds)
                            withMutations(changeScope.db) {
                                // The identity check lets each timer clear only its own entity:
                                // with presses at 0s and 3s, the 5s timer finds the newer entity
                                // and skips it, and the 8s timer clears it.
                                if (notificationEntity === entity) {
                                    notificationEntity = null
                                }
                            }
                        }
                        // Ending with Unit gives the lambda a Unit result instead of the launched
                        // Job.
                        Unit
                    }
                }
                Button("Show CWM notification", primary = true, onClick = changeDatabase(showNotification))

                if (notificationEntity != null) {
                    val cancel = remember(viewmodel) {
                        {
                            // The entity is read inside the coroutine, so Cancel acts on whatever
                            // is current when it runs, not on the value at the time the lambda was
                            // remembered.
                            viewmodel.scope.launch {
                                val entity = notificationEntity
                                // The timer or an earlier Cancel may already have cleared the
                                // state, and in that case nothing is cancelled.
                                if (entity != null) {
                                    ServiceLocator.global.core.platformNotificationsProvider.cancel(entity)
                                    notificationEntity = null
                                }
                            }
                            Unit
                        }
                    }
                    Button("Cancel", onClick = cancel)
                }

                val showTestWarning = remember(viewmodel) {
                    { changeScope: ChangeScope ->
                        viewmodel.scope.launch {
                            // The last argument waits three seconds and then calls cleanup, which
                            // matches the delay promised in the message text.
                            withMutations(changeScope.db) {
                                Notifications.showOrUpsert(
                                    "Test warning while updating",
                                    "Keep it visible in 3 seconds",
                                    NotificationTypeEntity.Warning,
                                    true,
                                    {
                                        delay(3.seconds)
                                        cleanup()
                                    }
                                )
                            }
                        }
                        Unit
                    }
                }
                Button("Show test warning", onClick = changeDatabase(showTestWarning))
                // Stays null until the first prompt completes, so the result text is absent until
                // then.
                var okCancelResult by remember { mutableStateOf<String?>(null) }
                Button("Show OK/Cancel", onClick = remember(viewmodel) {
                    {
                        viewmodel.scope.launch {
                            // The variable is declared outside withDb so the value assigned inside
                            // the transaction is still available once the block ends.
                            var result: MessageResult? = null

                            withDb {
                                txn {
                                    result =
                                        Notifications.showWithResults(
                                            "Change version?",
                                            "By installing this version of WebStorm, local changes can be lost. Proceed?",
                                            NotificationTypeEntity.Info,
                                            MessageResult.Cancel,
                                            arrayOf(MessageResult.Cancel, MessageResult.OK)
                                        )
                                }
                            }
                            // If the transaction never assigned a value, the nullable toString
                            // produces the text "null".
                            okCancelResult = result.toString()
                        }

                        Unit
                    }
                })
                okCancelResult?.let { Text("Result: $it") }

                // The composition local is read during composition because the coroutine cannot
                // read it; it is also a remember key, so a different window manager yields a new
                // handler.
                val windowManager = LocalWindowManager.current
                val hideAndNotify = remember(viewmodel, windowManager) {
                    {
                        viewmodel.scope.launch {
                            // The order is hide, wait five seconds, unhide and then notify, so the
                            // notification shows only once the window is back.
                            windowManager.hideToTrayIcon()
                            delay(5.seconds)
                            windowManager.unhide()

                            windowManager.showNotification("Notification", "Hey, good to see ya")
                        }
                        Unit
                    }
                }
                Button("Hide and notify in 5s", onClick = hideAndNotify)

                val notificationManager = LocalNotificationManager.current
                // Keyed on the notification manager as well, so the handler always uses the
                // manager from the current composition.
                val testNotification = remember(viewmodel, notificationManager) {
                    {
                        viewmodel.scope.launch {
                            // The notification carries an empty command, a single Understood
                            // button and no cancel button.
                            notificationManager.showNotification(NotificationManager.ApplicationNotification.newBuilder().setTitle("Proselytizing for the lulz")
                                .setDescription(
                                    "Hey, Toolbox is still in early development, so I'd like to be frank that it's not quite ready for mission-critical use. Some things are missing and buggy. Oh, and it's also kinda ugly. But that's ok. It'll get there, and at a faster pace than you might expect. Now back to work."
                                ).setCommand("")
                                .setButton1("Understood")
                                .setShowCancelButton(false).build())
                        }
                        Unit
                    }
                }
                Button("Test very real CWM notif", onClick = testNotification)
            }
        }
    }
}
