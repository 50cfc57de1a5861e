package com.jetbrains.toolbox.linux.image

import java.io.InputStream
import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position

/** One size of an icon as D-Bus sends it: width, height and ARGB32 pixels in network byte order. */
class DBusPixmap(
	@JvmField @field:Position(0) val width: Int,
	@JvmField @field:Position(1) val height: Int,
	@JvmField @field:Position(2) val data: ByteArray,
) : Struct() {
	companion object
}

/** Reads [width]×[height] pixels of 4 bytes (A, R, G, B), the format of the bundled `.argb` icons. */
fun DBusPixmap.Companion.loadPixmap(width: Int, height: Int, stream: InputStream): DBusPixmap {
	val data = stream.readNBytes(width * height * 4)
	require(data.size == width * height * 4) { "A ${width}x$height pixmap needs ${width * height * 4} bytes, got ${data.size}" }
	return DBusPixmap(width, height, data)
}
