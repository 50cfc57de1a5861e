/*
 * Wraps a window's content with a stack of the newest notifications, taken from
 * NotificationEntity.all() on each composition. In the main window up to six are drawn over the
 * content in a 350 dp column at the bottom end. In other windows up to three sit below the
 * content, in an area that expands when the list becomes non-empty and shrinks away when it
 * empties. NotificationsColumn draws each entry and gives it its own enter animation.
 */
package com.jetbrains.toolbox.ui.notification

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ui.LocalWindowId
import com.jetbrains.toolbox.ui.window.KnownWindowIds
import com.jetbrains.toolbox.platform.notifications.NotificationEntity
import com.jetbrains.toolbox.ui.notifications.NotificationMessage
import com.jetbrains.app.desktop.compose.LocalWindowDescriptor
import com.jetbrains.app.desktop.compose.unit

@Composable
fun NotificationOverlayContainer(
    content: @Composable () -> Unit
) {
    val windowDescriptor = LocalWindowDescriptor.current
    val isMainWindow = LocalWindowId.current == KnownWindowIds.mainWindow
    // Newest first by time, then capped per window kind: with ten stored notifications, a
    // secondary window shows the three latest and the main window the six latest.
    val notifications = NotificationEntity.all().sortedByDescending { it.time }.take(if (isMainWindow) 6 else 3)

    // Milliseconds; despite the name, the same tween length drives both enter and exit animations
    // here and in NotificationsColumn.
    val exitDuration = 220

    if (isMainWindow) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            content()
            // Placed after content inside the Box, so it draws on top of it rather than taking
            // layout space.
            NotificationsColumn(
                isMainWindow = isMainWindow,
                notifications = notifications,
                exitDuration = exitDuration,
                modifier = Modifier
                    .width(350.dp)
                    .align(Alignment.BottomEnd)
                    .padding(2.unit)
            )
        }
    } else {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Weight 1f gives the content all height left over after the notification area is
            // measured, so notifications push the content up instead of covering it.
            Box(
                modifier = Modifier
                    .weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                content()
            }

            // Animates the whole notification area, collapsing it toward the top when the list is
            // empty.
            AnimatedVisibility(
                visible = notifications.isNotEmpty(),
                enter = expandVertically(
                    animationSpec = tween(exitDuration),
                    expandFrom = Alignment.Top
                ),
                exit = shrinkVertically(
                    animationSpec = tween(exitDuration),
                    shrinkTowards = Alignment.Top
                )
            ) {
                NotificationsColumn(
                    isMainWindow = isMainWindow,
                    notifications = notifications,
                    exitDuration = exitDuration,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 1.unit, top = 0.unit, end = 1.unit, bottom = 1.unit)
                )
            }
        }
    }
}

@Composable
private fun NotificationsColumn(
    isMainWindow: Boolean,
    notifications: List<NotificationEntity>,
    exitDuration: Int,
    modifier: Modifier = Modifier
) {
    // Main window stacks cards against the right edge of the overlay; other windows centre them in
    // the full-width strip.
    val horizontalAlignment = if (isMainWindow) Alignment.End else Alignment.CenterHorizontally
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(1.unit),
        horizontalAlignment = horizontalAlignment
    ) {
        // Each entry is keyed by eid, so its remembered visibility follows that notification when
        // the sorted list shifts rather than staying with a list position.
        notifications.forEach { notification: NotificationEntity ->
            key(notification.eid) {
                // Starts false so the first composition shows nothing yet.
                var visible by remember { mutableStateOf(false) }

                // Runs once per keyed entry, after its first composition; flipping visible to true
                // gives AnimatedVisibility a false-to-true change, so the enter animation plays.
                // Starting visible as true would show the card at once with no animation.
                LaunchedEffect(Unit) {
                    visible = true
                }

                AnimatedVisibility(
                    visible = visible,
                    enter = expandVertically(
                        animationSpec = tween(exitDuration),
                        expandFrom = Alignment.Top
                    ) + fadeIn(
                        animationSpec = tween(exitDuration),
                        initialAlpha = 0f
                    ),
                    exit = shrinkVertically(
                        animationSpec = tween(exitDuration),
                        shrinkTowards = Alignment.Top
                    ) + fadeOut(
                        animationSpec = tween(exitDuration),
                        targetAlpha = 0f
                    )
                ) {
                    NotificationMessage(
                        notification = notification,
                    )
                }
            }
        }
    }
}
