package com.jetbrains.toolbox.linux.statusNotifier

import com.jetbrains.toolbox.desktop.tray.ContextMenuItem
import com.jetbrains.toolbox.linux.dbus.TOOLBOX_DBUS_NAME
import com.jetbrains.toolbox.linux.dbus.properties
import com.jetbrains.toolbox.linux.dbus.register
import com.jetbrains.toolbox.linux.image.DBusPixmap
import java.awt.Point
import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.Variant

/** The tray icon protocol of the freedesktop panels (KDE's StatusNotifierItem). */
@DBusInterfaceName("org.kde.StatusNotifierItem")
@Suppress("FunctionName")
interface StatusNotifierItem : DBusInterface {
	fun Activate(x: Int, y: Int)

	fun SecondaryActivate(x: Int, y: Int)

	fun ContextMenu(x: Int, y: Int)

	fun Scroll(delta: Int, orientation: String)
}

/** The panel side, where an item announces itself. */
@DBusInterfaceName("org.kde.StatusNotifierWatcher")
@Suppress("FunctionName")
interface StatusNotifierWatcher : DBusInterface {
	fun RegisterStatusNotifierItem(service: String)
}

/**
 * The program's tray icon: any click opens the tray window at the pointer, where its menu actions
 * are. The panel reads the icon from [pixmaps], or by [iconName] from [iconThemePath].
 */
private class StatusNotifierItemImpl(
	private val title: String,
	private val pixmaps: List<DBusPixmap>,
	private val iconName: String,
	private val iconThemePath: String,
	private val show: (Point) -> Unit,
) : StatusNotifierItem, Properties {
	override fun getObjectPath() = OBJECT_PATH

	override fun Activate(x: Int, y: Int) = show(Point(x, y))

	override fun SecondaryActivate(x: Int, y: Int) = show(Point(x, y))

	override fun ContextMenu(x: Int, y: Int) = show(Point(x, y))

	override fun Scroll(delta: Int, orientation: String) {}

	private fun all(): Map<String, Variant<*>> = properties(
		"Category" to "ApplicationStatus",
		"Id" to TOOLBOX_DBUS_NAME,
		"Title" to title,
		"Status" to "Active",
		"IconName" to iconName,
		"IconThemePath" to iconThemePath,
		"ItemIsMenu" to false,
		"Menu" to DBusPath("/NO_DBUSMENU"),
	) + mapOf("IconPixmap" to Variant(pixmaps.toTypedArray(), "a(iiay)"))

	@Suppress("UNCHECKED_CAST")
	override fun <A : Any?> Get(interfaceName: String, propertyName: String): A = all()[propertyName]?.value as A

	override fun <A : Any?> Set(interfaceName: String, propertyName: String, value: A) {}

	override fun GetAll(interfaceName: String): Map<String, Variant<*>> = all()

	companion object {
		const val OBJECT_PATH = "/StatusNotifierItem"
	}
}

/**
 * Puts the tray icon on the panel. The menu actions stay in the tray window that a click opens.
 *
 * @throws IllegalStateException when there is no D-Bus session
 */
fun registerStatusNotifierItem(
	title: String,
	pixmaps: List<DBusPixmap>,
	iconName: String,
	iconThemePath: String,
	show: (Point) -> Unit,
	menuActions: List<ContextMenuItem>,
): AutoCloseable {
	val item = StatusNotifierItemImpl(title, pixmaps, iconName, iconThemePath, show)
	return item.register { connection ->
		connection.getRemoteObject("org.kde.StatusNotifierWatcher", "/StatusNotifierWatcher", StatusNotifierWatcher::class.java)
			.RegisterStatusNotifierItem(TOOLBOX_DBUS_NAME)
	} ?: error("No D-Bus session for the tray icon (${menuActions.size} menu actions)")
}
