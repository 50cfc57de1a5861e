/*
 * Helpers for a demo gallery screen: building an action tied to a window, an icon explorer with
 * zoom, and two sample notifications. The zoom MutableState is shared between the zoom row, which
 * writes it, and the icon grid, which reads it. Clicking a zoom button therefore redraws every
 * icon at the new scale. The notification helpers run inside a ChangeScope, create entities with
 * showNotification, and hand button clicks to coroutines on the view model's scope.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.ex.compose.getUnit
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.actions.ActionBuilder
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.internal.JetBrainsImageKeys
import com.jetbrains.toolbox.platform.notifications.NotificationButton
import com.jetbrains.toolbox.platform.notifications.NotificationCategory
import com.jetbrains.toolbox.platform.notifications.NotificationDuration
import com.jetbrains.toolbox.platform.notifications.NotificationEntity
import com.jetbrains.toolbox.platform.notifications.NotificationIcon
import com.jetbrains.toolbox.platform.notifications.NotificationLink
import com.jetbrains.toolbox.platform.notifications.NotificationSeverity
import com.jetbrains.toolbox.platform.notifications.showNotification
import com.jetbrains.toolbox.ui.actions.UIDataKeys
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TooltipArea

// Requires the window id and builds the action's presentation dynamically from it.
fun actionContextDemoBuildAction(buildAction: ActionBuilder) {
    // The window id is read once when the action is built, and the dynamic lambda captures that
    // value.
    val windowId = buildAction.required(UIDataKeys.windowId)
    buildAction.dynamic { presenterScope -> actionContextDemoWindow(windowId, presenterScope) }
}


// ---------------------------------------------------------------------------------------------
// Icon Explorer
// ---------------------------------------------------------------------------------------------

fun iconExplorerTintChanged(tint: MutableState<Boolean>, value: Boolean) {
    // Writing the state recomposes every composable that reads the tint flag.
    tint.value = value
}

@Composable
fun FlowRowScope.iconExplorerKeys(keys: List<ImageKey>, zoom: MutableState<Float>, tintColor: Color) {
    // Each key gets one tooltip-wrapped icon, in list order, so an empty list draws nothing.
    for (key in keys) {
        TooltipArea(key.toString().breakable('.')) {
            // Scale the density so the icon is drawn at the current zoom level
            CompositionLocalProvider(LocalDensity provides Density(LocalDensity.current.density * zoom.value)) {
                // Size and padding from getUnit are scaled by the overridden density. For example,
                // zoom 1.4 on a base density of 2 gives density 2.8.
                Icon(key, size = getUnit(3), tint = tintColor, padding = getUnit(4))
            }
        }
    }
}

@Composable
fun RowScope.iconExplorerZoomRow(zoom: MutableState<Float>) {
    // toInt truncates toward zero, so zoom 1.2 shows "Zoom 120%".
    Text("Zoom ${(zoom.value * 100).toInt()}%", Modifier.alignByBaseline())
    // The zoom has no upper bound and grows by 0.2 per click.
    Button("+", Modifier.alignByBaseline(), onClick = { zoom.value = zoom.value + 0.2f })
    // The 0.2 floor keeps the scaled density above zero; from 0.3, a click yields 0.1, which is
    // raised to 0.2.
    Button("-", Modifier.alignByBaseline(), onClick = { zoom.value = (zoom.value - 0.2f).coerceAtLeast(0.2f) })
}


// ---------------------------------------------------------------------------------------------
// Notifications
// ---------------------------------------------------------------------------------------------

fun ChangeScope.showProgressNotification(
  cs: CoroutineScope,
  viewmodel: KitchenSinkViewModel,
  notificationEntity: MutableState<NotificationEntity?>,
) {
    val groupInfo = NotificationCategory("cwm-progress", trl("Code With Me"))
    // Indefinite duration keeps the notification shown until code removes or changes it.
    val entity = showNotification(
        groupInfo,
        notr("Connecting to Code With Me session…"),
        icon = NotificationIcon(JetBrainsImageKeys.cwm),
        NotificationSeverity.Success,
        notr("A description"),
        primaryButton = NotificationButton.secondary(notr("Cancel test")) {
            // The cancel click runs on the view model's scope, not on cs, and reads the entity
            // through the shared state.
            viewmodel.scope.launch { cancelNotificationJob(notificationEntity) }
        },
        duration = NotificationDuration.Indefinite
    )
    // Progress starts at zero before the entity is published or the job starts.
    entity.setProgress(0f, null)
    // The entity is stored before launching so the progress job and the cancel path can both reach
    // it.
    notificationEntity.value = entity
    cs.launch { progressNotificationJob(entity, notificationEntity) }
}

fun ChangeScope.showTestWarning(viewmodel: KitchenSinkViewModel) {
    // The var is declared before assignment so the button and link lambdas can capture it. They
    // read it only when clicked, after showNotification has returned.
    var warningNotification: NotificationEntity? = null
    val groupInfo = NotificationCategory("test-warning", trl("Test Warning"))
    warningNotification = showNotification(
        groupInfo,
        notr("Session has expired. Auf Wiedersehen!"),
        icon = NotificationIcon.warning,
        NotificationSeverity.Warning,
        primaryButton = NotificationButton.primary(notr("Genau")) {
            viewmodel.scope.launch { genauWarningJob(warningNotification) }

        },
        links = listOf(
            NotificationLink.default(notr("Login again")) {
                // Only the default link launches a job; the external links just carry a url.
                viewmodel.scope.launch { loginAgainWarningJob(warningNotification) }
            },
            NotificationLink.external(notr("Open link"), url = "https://vendor.example"),
            NotificationLink.external(notr("Open another one"), url = "https://vendor.example"),
        ),
        duration = NotificationDuration.Indefinite
    )
}
