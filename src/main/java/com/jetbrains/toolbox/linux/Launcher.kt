/*
 * Sets the launcher badge count by broadcasting a D-Bus LauncherEntry Update signal for the
 * Toolbox desktop entry; send failures are logged and ignored.
 */
package com.jetbrains.toolbox.linux

import com.jetbrains.toolbox.linux.dbus.dbusConnection
import org.freedesktop.dbus.messages.DBusSignal
import org.tinylog.kotlin.Logger

internal fun linuxSetLauncherEntryBadge(count: Long) {
    // A count of 0 or less hides the badge through count-visible = false, while the count itself
    // is still sent.
    val props = hashMapOf(
            "count-visible" to (count > 0),
            "count" to count
    )
    try {
        dbusConnection()?.sendMessage(
                object : DBusSignal(
                        null,
                        "/", "com.canonical.Unity.LauncherEntry", "Update", "sa{sv}",
                        "application://jetbrains-toolbox-desktop.desktop",
                        props
                ) {}
        )
    } catch (e: Exception) {
        Logger.warn(e, "Sending message (${props.toMap()}) to launcher failed, skipping")
    }
}
