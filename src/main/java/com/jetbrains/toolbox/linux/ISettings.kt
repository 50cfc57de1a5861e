package com.jetbrains.toolbox.linux

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.types.Variant

/** The XDG desktop portal's Settings interface: desktop preferences such as the color scheme. */
@DBusInterfaceName("org.freedesktop.portal.Settings")
interface ISettings : DBusInterface {
	@Suppress("FunctionName")
	fun Read(namespace: String, key: String): Variant<*>?

	/** Sent when a setting changes. */
	class SettingChanged(path: String, val namespace: String, val key: String, val value: Variant<*>) :
		DBusSignal(path, namespace, key, value)
}
