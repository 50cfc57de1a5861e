package com.jetbrains.toolbox.linux

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/** The desktop notification service (org.freedesktop.Notifications). */
@DBusInterfaceName("org.freedesktop.Notifications")
interface DBusNotifications : DBusInterface {
    /** @return the id of the notification, to replace it later */
    @Suppress("FunctionName")
    fun Notify(
        appName: String,
        replacesId: UInt32,
        appIcon: String,
        summary: String,
        body: String,
        actions: List<String>,
        hints: Map<String, Variant<*>>,
        expireTimeout: Int,
    ): UInt32
}
