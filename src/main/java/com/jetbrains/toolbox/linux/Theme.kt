package com.jetbrains.toolbox.linux

import com.jetbrains.toolbox.linux.dbus.dbusConnection
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import org.freedesktop.dbus.interfaces.DBusSigHandler
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import org.tinylog.kotlin.Logger

/**
 * Flow of system's dark theme preference on Linux.
 *
 * Emits the current preference first, then every change reported by the
 * `SettingChanged` DBus signal for the color scheme.
 *
 * @see ISettings
 */
fun getLinuxThemeFlow(): Flow<Boolean> = callbackFlow {
	// The current preference is sent first, so collectors get a value even with no bus or no
	// signal. Failures here throw and end the flow.
	val initialDark = getLinuxThemeIsDark()
	send(initialDark)
	Logger.debug { "Initial Linux theme set to isDark=$initialDark" }

	val colorSchemeHandler = DBusSigHandler<ISettings.SettingChanged> { signal ->
		Logger.debug("Received signal: $signal")
		// Only the color-scheme key in the appearance namespace counts; other settings changes are
		// ignored.
		if (signal.namespace == THEME_NAMESPACE && signal.key == THEME_KEY) {
			val isDark = signal.value.isDark()
			// trySend is used because the handler is not a suspending context; its result is not
			// checked.
			trySend(isDark)
			Logger.debug("Linux theme changed to isDark=$isDark")
		}
	}

	val sessionBus = dbusConnection()
	// With no connection, no handler is added, and the flow emits only the initial value until it
	// is cancelled.
	sessionBus?.addSigHandler(ISettings.SettingChanged::class.java, colorSchemeHandler)
	Logger.debug("Linux theme listener set")

	// Keeps the flow open until the collector cancels; errors while removing the handler are
	// logged, not rethrown.
	awaitClose {
		try {
			sessionBus?.removeSigHandler(ISettings.SettingChanged::class.java, colorSchemeHandler)
			Logger.debug("Linux theme listener removed")
		} catch (t: Throwable) {
			Logger.warn(t, "Error removing Linux theme listener: ${t.message}")
		}
	}
}

private const val THEME_NAMESPACE = "org.freedesktop.appearance"
private const val THEME_KEY = "color-scheme"

/**
 * Returns whether system's dark theme preference is enabled on Linux at this moment.
 *
 * Reads the color scheme from the desktop portal; defaults to dark when no
 * connection or value is available.
 *
 * @see ISettings
 */
fun getLinuxThemeIsDark(): Boolean {
	try {
		val remoteObject = dbusConnection()?.getRemoteObject(
			"org.freedesktop.portal.Desktop",
			"/org/freedesktop/portal/desktop",
			ISettings::class.java
		)
		// No connection means dark.
		if (remoteObject == null) {
			return true
		}
		val value = remoteObject.Read(THEME_NAMESPACE, THEME_KEY)
		if (value != null) {
			return value.isDark()
		}
	} catch (t: Throwable) {
		Logger.debug(t) { "Can't get theme from remote" }
		// Any failure, including in Read, is rethrown as IllegalStateException rather than falling
		// back to a default.
		throw IllegalStateException("Can't get theme from remote", t)
	}
	// A null Read result also means dark.
	return true
}

/**
 * Unpacks a `UInt32` from this variant, descending into nested variants.
 *
 * @return Unpacked `UInt32` variant; or null if it couldn't be unpacked
 */
private fun Variant<*>.unpackUInt32(): UInt32? = when (value) {
	is UInt32 -> value as UInt32
	is Variant<*> -> (value as Variant<*>).unpackUInt32()
	else -> null
}

/**
 * Converts an unpacked UInt32 value to a dark mode preference.
 * - 0: No preference, treated as light.
 * - 1: Prefers dark appearance.
 * - 2: Prefers light appearance.
 * - Other values: treated as light as well.
 */
private fun UInt32.isDark(): Boolean {
	// Unlike an unpack failure, 0 and unknown values map to light.
	return when (this.toInt()) {
		0 -> {
			Logger.debug("The system reports there is no preference for color-scheme, treating it as isDark=false")
			false
		}

		1 -> true
		2 -> false
		else -> {
			Logger.debug("Unknown UInt32 for color-scheme ($this), treating it as isDark=false")
			false
		}
	}
}

/**
 * Converts a theme variant to a dark mode boolean; dark if it can't be unpacked.
 */
private fun Variant<*>.isDark(): Boolean = unpackUInt32()?.let { it.isDark() } ?: run {
	// Dark is the fallback, as when no connection or value is available.
	Logger.warn("Can't unpack UInt32 for $this")
	true
}
