/*
 * Finds the native X11 window handle of an AWT window by getting its peer through the JDK-internal
 * AWTAccessor and calling the peer's getWindow method by reflection. Each failure is logged and
 * returns null, so callers must handle a missing handle.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.toolbox.linux

import java.awt.Window
import org.tinylog.kotlin.Logger
import sun.awt.AWTAccessor

fun linuxWindowPtr(awtWindow: Window): Long? {
    val componentAccessor = AWTAccessor.getComponentAccessor()
    if (componentAccessor == null) {
        Logger.error("Could not get component accessor")
        return null
    }
    val peer = componentAccessor.getPeer<java.awt.peer.ComponentPeer>(awtWindow)
    // AWT creates the peer only once the window is displayable, so a call made before that returns
    // null here.
    if (peer == null) {
        Logger.error("Could not get component peer")
        return null
    }
    return try {
        val x11ComponentPeerClass = Class.forName("sun.awt.X11ComponentPeer")
        if (!x11ComponentPeerClass.isInstance(peer)) {
            Logger.error("Component peer is not an instance of X11ComponentPeer")
            return null
        }
        val method = x11ComponentPeerClass.getDeclaredMethod("getWindow")
        method.invoke(peer) as Long
    } catch (e: Throwable) {
        Logger.error(e, "Failed to access X11 window ID using reflection")
        null
    }
}
