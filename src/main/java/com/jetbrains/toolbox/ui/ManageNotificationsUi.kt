/*
 * Starts a coroutine in cs that runs a block for each NotificationEntity. When the entity asks for
 * a system notification and no window is both visible and not minimized, the block shows an
 * operating-system notification.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.desktop.showSystemNotification
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.platform.notifications.NotificationEntity
import com.jetbrains.toolbox.ui.window.WindowEntity
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun manageNotificationsUi(cs: CoroutineScope, i18n: I18n) {
    cs.launch {
        each(NotificationEntity).launchOnEach { notification ->
            val allWindowsHidden = WindowEntity.all().none { window -> window.isVisible && !window.isMinimized }
            if (notification.showSystemNotificationIfNeeded && allWindowsHidden) {
                // If there is a description, the title is shown as the heading and the description
                // as the body. With no description, a fixed application name becomes the heading
                // and the title becomes the body.
                showSystemNotification(
                    title = (if (notification.description == null) notr("JetBrains Toolbox") else notification.title).localize(i18n),
                    message = (notification.description ?: notification.title).localize(i18n),
                    icon = null,
                )
            }
        }
    }
}
