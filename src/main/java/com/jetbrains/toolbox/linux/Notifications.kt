/*
 * Shows desktop notifications through the freedesktop Notifications D-Bus service, passing the
 * last returned id so that each new notification replaces the previous one.
 */
package com.jetbrains.toolbox.linux

import com.jetbrains.toolbox.linux.dbus.dbusConnection
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import org.tinylog.kotlin.Logger

/**
 * Id returned by the last Notify call; 0 asks the server for a fresh notification.
 */
private var myPreviousNotificationId: UInt32 = UInt32(0)

internal fun linuxShowNotification(title: String, message: String, icon: String) {
    try {
        // A null connection or remote object resets the id to 0, while a throwing Notify keeps the
        // old id; the timeout is 5000 ms.
        myPreviousNotificationId = dbusConnection()
                ?.getRemoteObject(
                        "org.freedesktop.Notifications", "/org/freedesktop/Notifications",
                        DBusNotifications::class.java
                )
                ?.Notify(
                        title,
                        myPreviousNotificationId,
                        icon,
                        title,
                        message,
                        listOf(),
                        mapOf("desktop-entry" to Variant("jetbrains-toolbox-desktop.desktop")),
                        5 * 1000
                )
                ?: UInt32(0)
    } catch (e: Exception) {
        Logger.warn(e, "Failed to show notification '$title' ('$message'), skipping")
    }
}
