/*
 * Helpers for a demo view: thin getter and setter wrappers over Compose state holders, composable
 * rows for zooming and browsing icons, an action that hides outside the main window, and a
 * notification with animated progress. The notification path begins in changeDatabaseNotification,
 * which creates the entity inside a ChangeScope and stores it in a MutableState. It then launches
 * two independent coroutines on the caller's scope: one steps the progress and one removes the
 * entity. The Cancel button reaches the entity only through the stored state, so it acts on
 * whatever entity is current when its coroutine runs.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.AlertLevel
import com.jetbrains.toolbox.platform.actions.ActionBuilder
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.internal.JetBrainsImageKeys
import com.jetbrains.toolbox.platform.notifications.NotificationButton
import com.jetbrains.toolbox.platform.notifications.NotificationCategory
import com.jetbrains.toolbox.platform.notifications.NotificationDuration
import com.jetbrains.toolbox.platform.notifications.NotificationEntity
import com.jetbrains.toolbox.platform.notifications.NotificationIcon
import com.jetbrains.toolbox.platform.notifications.NotificationSeverity
import com.jetbrains.toolbox.platform.notifications.showNotification
import com.jetbrains.toolbox.ui.actions.UIDataKeys
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.window.KnownWindowIds
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TooltipArea

/**
 * Reads entityDelegate.value again inside each transaction rather than once, so a replaced entity
 * is picked up and a null value turns each step into a no-op. It writes progress 0 with no total,
 * waits 500 ms, writes 0 again, waits 1000 ms, then writes -1.
 */
private suspend fun connectNotificationEntity(entityDelegate: MutableState<NotificationEntity?>) {
    changeDatabase {
        entityDelegate.value?.setProgress(this, 0f, null)
    }
    delay(500)
    changeDatabase {
        entityDelegate.value?.setProgress(this, 0f, null)
    }
    delay(1000)
    changeDatabase {
        entityDelegate.value?.setProgress(this, -1f, null)
    }
}

/**
 * Each write is its own changeDatabase transaction, so progress becomes visible step by step
 * instead of all at once; entityDelegate is not read here.
 */
private suspend fun updateNotificationProgress(
    entity: NotificationEntity,
    entityDelegate: MutableState<NotificationEntity?>,
) {
    var progress = 0f
    // Progress is incremented before it is written, so the first value sent is 0.1 against a total
    // of 1. The float steps give about ten updates 250 ms apart, roughly 2.5 seconds in all.
    while (progress < 1f) {
        progress += 0.1f
        changeDatabase {
            entity.setProgress(this, progress, 1f)
        }
        delay(250)
    }
}

/**
 * Runs alongside the progress loop and does not wait for it; it removes the entity 500 ms after
 * launch.
 */
private suspend fun awaitNotificationCompletion(entity: NotificationEntity) {
    delay(500)
    changeDatabase {
        entity.remove(this)
    }
}

private fun setIconZoom(zoomDelegate: MutableState<Float>, value: Float) {
    zoomDelegate.value = value
}

private fun getOkCancelResult(okCancelResult: MutableState<String>): String{
    return okCancelResult.value
}

private fun setOkCancelResult(okCancelResult: MutableState<String>, value: String) {
    okCancelResult.value = value
}

private fun getNotificationEntity(notificationEntity: MutableState<NotificationEntity?>): NotificationEntity?{
    return notificationEntity.value
}

private fun setNotificationEntity(
    notificationEntity: MutableState<NotificationEntity?>,
    value: NotificationEntity?,
) {
    notificationEntity.value = value
}

private fun getVisible(visible: State<Boolean>): Boolean=visible.value

private fun getDialogBoolean(dialogResult: MutableState<Boolean?>): Boolean?{
    return dialogResult.value
}

private fun setDialogBoolean(dialogResult: MutableState<Boolean?>, value: Boolean?) {
    dialogResult.value = value
}

private fun getDialogString(dialogResult: MutableState<String>): String{
    return dialogResult.value
}

private fun setDialogString(dialogResult: MutableState<String>, value: String) {
    dialogResult.value = value
}

private fun getLevel(level: MutableState<AlertLevel>): AlertLevel{
    return level.value
}

private fun setLevel(level: MutableState<AlertLevel>, value: AlertLevel) {
    level.value = value
}

private fun getRealToolList(realToolList: State<List<InstalledToolViewState>>) : List<InstalledToolViewState> {
    return realToolList.value
}

private fun getDiscoveredList(discoveredList: State<List<IdeConnection>>) : List<IdeConnection> {
    return discoveredList.value
}

private fun ActionBuilder.configureActionContextDemo() {
    // Declares the window id as a required input so the dynamic block below can read it through
    // getValue.
    val mainWindowId = required(UIDataKeys.windowId)
    dynamic {
        // The action is only shown in the main window
        isHidden = getValue(mainWindowId) != KnownWindowIds.mainWindow
        // The callback is empty, so triggering the action has no effect beyond being shown or
        // hidden.
        callback {}
    }
}

/**
 * Forwards the flag unchanged to setIconTint.
 */
private fun setIconTintChanged(tintDelegate: MutableState<Boolean>, value: Boolean) {
    setIconTint(tintDelegate, value)
}

@Composable
private fun RowScope.zoomRowContent(zoomDelegate: MutableState<Float>) {
    // The zoom factor is shown as a truncated percentage, for example 1.0 becomes "Zoom 100%".
    Text("Zoom ${(getIconZoom(zoomDelegate) * 100).toInt()}%", modifier = Modifier.alignByBaseline())
    // The plus button has no upper limit; each click adds 0.2 to the factor.
    Button(
        text = "+",
        onClick = { setIconZoom(zoomDelegate, getIconZoom(zoomDelegate) + 0.2f) },
        modifier = Modifier.alignByBaseline()
    )
    // The minus button clamps at 0.2, so from 0.3 the result 0.1 is raised to 0.2 and the factor
    // never reaches zero or goes negative.
    Button(
        text = "-",
        onClick = { setIconZoom(zoomDelegate, (getIconZoom(zoomDelegate) - 0.2f).coerceAtLeast(0.2f)) },
        modifier = Modifier.alignByBaseline()
    )
}

@Composable
private fun FlowRowScope.iconExplorerRows(keys: List<ImageKey>, zoomDelegate: MutableState<Float>, tintColor: Color) {
    for (key in keys) {
        // The tooltip text comes from breakable applied to the key's string with '.' as the
        // separator.
        TooltipArea(breakable(key.toString(), '.')) {
            // Icons are scaled by multiplying the local density with the zoom factor
            CompositionLocalProvider(
                LocalDensity provides Density(
                    density = LocalDensity.current.density * getIconZoom(zoomDelegate)
                )
            ) {
                Icon(
                    key, tint = tintColor, size = 4.unit, modifier = Modifier.padding(3.unit)
                )
            }
        }
    }
}

/**
 * The entity is created with the caller's ChangeScope, so it exists only once that transaction
 * applies. Its initial progress of 0 with a null total is set in the same scope.
 */
private fun changeDatabaseNotification(cs: CoroutineScope, notificationEntity: MutableState<NotificationEntity?>, it: ChangeScope): Unit {
    val category = NotificationCategory(
        "cwm-progress", trl("Code With Me")
    )
    val entity = it.showNotification(
        category,
        title = notr("Connecting to Code With Me session…"),
        icon = NotificationIcon(JetBrainsImageKeys.cwm),
        severity = NotificationSeverity.Success,
        description = notr("A description"),
        primaryButton = NotificationButton.secondary(notr("Cancel test")) {
            // The button's handler starts a new coroutine on cs rather than doing the work inline,
            // because connectNotificationEntity suspends between its steps.
            cs.launch {
                connectNotificationEntity(notificationEntity)
            }
        },
        duration = NotificationDuration.Indefinite
    ).apply {
        setProgress(it, 0f, null)
    }
    // The entity is stored before either coroutine starts, so the Cancel handler can find it
    // through the state.
    setNotificationEntity(notificationEntity,entity)
    // Both coroutines are launched on cs, so cancelling that scope stops the progress updates and
    // the removal.
    cs.launch {
        updateNotificationProgress(entity, notificationEntity)
    }
    cs.launch {
        awaitNotificationCompletion(entity)
    }
}
