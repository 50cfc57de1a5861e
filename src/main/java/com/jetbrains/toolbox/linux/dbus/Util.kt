/*
 * Provides the session DBus connection for the Linux code and exports objects on it under a fixed
 * bus name. dbusConnection returns null instead of throwing when no session bus is configured or
 * connecting fails; initDBus only logs which of these happened, and register returns null.
 */
package com.jetbrains.toolbox.linux.dbus

import java.util.concurrent.CancellationException
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.types.Variant
import org.tinylog.kotlin.Logger

fun dbusConnection(): DBusConnection? {
	// Without this variable the connection builder is never tried.
	if (System.getenv("DBUS_SESSION_BUS_ADDRESS") == null) {
		Logger.debug { "DBus environment variable not found, will not attempt to connect" }
		return null
	}
	try {
		// Shared mode reuses one connection per bus address, which is what lets register's close
		// handler reach it again; a single thread per receiving pool runs signal handlers one at a
		// time.
		return DBusConnectionBuilder.forSessionBus().withShared(true)
			.transportConfig().withTimeout(1000).back()
			.receivingThreadConfig().withSignalThreadCount(1).withMethodCallThreadCount(1).withMethodReturnThreadCount(1).withErrorHandlerThreadCount(1).connectionConfig()
			.build()
	} catch (t: Exception) {
		Logger.warn(t, "DBus connection failed")
		return null
	}
}

fun initDBus() {
	try {
		val connection = dbusConnection()
		if (connection == null) {
			Logger.warn { "Failed to connect to DBus on application start" }
		} else {
			Logger.info { "DBus connection acquired" }
		}
	} catch (t: CancellationException) {
		throw t
	} catch (t: Exception) {
		Logger.warn(t, "DBus connection failed at application startup")
	}
}

/**
 * Creates DBus service properties from name/value pairs.
 *
 * @param pairs Names with their values.
 * @return Map of values to DBus variants.
 */
fun properties(vararg pairs: Pair<String, Any>): Map<String, Variant<*>> {
	return pairs.associate { (name, value) -> name to Variant(value) }
}

const val TOOLBOX_DBUS_NAME = "com.jetbrains.toolbox"

fun DBusInterface.register(
	init: (DBusConnection) -> Unit = {}
): AutoCloseable? {
	val connection = dbusConnection() ?: return null
	connection.requestBusName(TOOLBOX_DBUS_NAME)
	connection.exportObject(objectPath, this)
	val closeable = AutoCloseable {
		val connection = dbusConnection() ?: error("DBus connection is null, cannot close")
		connection.unExportObject(objectPath)
		connection.releaseBusName(TOOLBOX_DBUS_NAME)
	}
	try {
		init(connection)
	} catch (t: Exception) {
		// Undoes the export and the name request before rethrowing, so a failed init leaves
		// nothing registered on the bus.
		closeable.close()
		throw t
	}
	return closeable
}
