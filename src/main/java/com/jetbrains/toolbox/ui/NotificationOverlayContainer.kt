/*
 * Wraps screen content with the newest notifications, shown either floating at the bottom end over
 * the content or in a strip beneath it. The outer function sorts notifications by time, newest
 * first, cuts them to the limit, and picks the layout from the placement. NotificationsColumn then
 * stacks one animated card per notification, keyed by its id. Both layers share one animation
 * duration, so the strip's expand and shrink run at the same speed as each card's entrance.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.platform.notifications.NotificationEntity
import com.jetbrains.toolbox.ui.notifications.NotificationMessage

@Composable
fun NotificationOverlayContainer(
    notificationsPlacement: NotificationsPlacement,
    notificationsLimit: Int,
    content: @Composable () -> Unit
) {
    // Sorting by time descending before take means the limit keeps the newest entries. For
    // example, with five notifications and a limit of 3, the three latest remain. A limit of zero
    // gives an empty list, and a negative limit makes take throw IllegalArgumentException.
    val notifications = NotificationEntity.all()
        .sortedByDescending { it.time }
        .take(notificationsLimit)
    val animationDurationMs = 220

    when (notificationsPlacement) {
        // Later Box children draw on top, so placing the column after content makes it overlay the
        // content at the bottom end.
        NotificationsPlacement.OverContent -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            content()
            NotificationsColumn(
                notificationsPlacement = notificationsPlacement,
                notifications = notifications,
                animationDurationMs = animationDurationMs,
                modifier = Modifier
                    .width(380.dp)
                    .align(alignment = Alignment.BottomEnd)
                    .padding(getUnit(1))
            )
        }

        NotificationsPlacement.BelowContent -> Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // weight(1f) gives content all the height the notification strip leaves free, which
            // keeps the strip pinned at the bottom.
            Box(modifier = Modifier.weight(1f)) {
                content()
            }
            // The whole strip animates only when the list turns empty or non-empty; each card
            // still animates on its own inside it.
            AnimatedVisibility(
                visible = notifications.isNotEmpty(),
                enter = expandVertically(animationSpec = tween(durationMillis = animationDurationMs), expandFrom = Alignment.Top),
                exit = shrinkVertically(animationSpec = tween(durationMillis = animationDurationMs), shrinkTowards = Alignment.Top)
            ) {
                NotificationsColumn(
                    notificationsPlacement = notificationsPlacement,
                    notifications = notifications,
                    animationDurationMs = animationDurationMs,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = getUnit(0), start = getUnit(1), end = getUnit(1), bottom = getUnit(1))
                )
            }
        }
    }
}

@Composable
private fun NotificationsColumn(
    notificationsPlacement: NotificationsPlacement,
    notifications: List<NotificationEntity>,
    animationDurationMs: Int,
    modifier: Modifier = Modifier
) {
    // Overlay cards line up at the right edge of the fixed 380 dp column, while strip cards are
    // centred across the full width.
    val horizontalAlignment = if (notificationsPlacement == NotificationsPlacement.OverContent) Alignment.End else Alignment.CenterHorizontally

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(getUnit(1)),
        horizontalAlignment = horizontalAlignment
    ) {
        // Keying by eid ties the remembered visibility to each notification. When the list
        // reorders or an old entry drops off, existing cards keep their state and do not replay
        // the enter animation.
        notifications.forEach { notificationEntity ->
            key(notificationEntity.eid) {
                val visible = remember { mutableStateOf(false) }
                // Start hidden and flip on first composition so the enter animation plays
                LaunchedEffect(Unit) {
                    visible.value = true
                }

                AnimatedVisibility(
                    visible = visible.value,
                    enter = expandVertically(animationSpec = tween(durationMillis = animationDurationMs), expandFrom = Alignment.Top),
                    exit = shrinkVertically(animationSpec = tween(durationMillis = animationDurationMs), shrinkTowards = Alignment.Top)
                ) {
                    NotificationMessage(notificationEntity, notificationsPlacement)
                }
            }
        }
    }
}
