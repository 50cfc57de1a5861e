/*
 * Resolves an AWT window to its native macOS window pointer by reflecting into AWT internals, then
 * uses that pointer to message the window's delegate or to call the native interop library.
 * getPlatformWindow obtains the peer's platform window object, macosWindowPtr reads its "ptr"
 * field, and the three public actions all build on macosWindowPtr. Failures at either lookup step
 * are logged and end as ID.NIL rather than an exception. Each action hands its work to
 * invokeLaterIfNeeded or the primordial dispatcher instead of running it directly in the caller.
 */
package com.jetbrains.toolbox.macos

import com.jetbrains.toolbox.desktop.threading.getPrimordial
import com.jetbrains.toolbox.desktop.threading.invokeLaterIfNeeded
import com.jetbrains.toolbox.platform.os.mac.interop.Foundation
import com.jetbrains.toolbox.platform.os.mac.interop.ID
import java.awt.Component
import java.awt.Window
import java.lang.reflect.Method
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import org.tinylog.kotlin.Logger

fun updateFullScreenButtons(awtWindow: Window) {
    invokeLaterIfNeeded {
        val updateFullScreenButtonsSelector = Foundation.createSelector("updateFullScreenButtons")

        val window = macosWindowPtr(awtWindow)
        val delegate = Foundation.invoke(window, "delegate")
        // The message is sent only when the delegate reports that it responds to the selector, so
        // a delegate without updateFullScreenButtons is skipped.
        if (Foundation.invoke(delegate, "respondsToSelector:", updateFullScreenButtonsSelector).toBoolean()) {
            Foundation.invoke(delegate, "updateFullScreenButtons")
        }
    }
}

fun updateColors(awtWindow: Window) {
    invokeLaterIfNeeded {
        val window = macosWindowPtr(awtWindow)
        val delegate = Foundation.invoke(window, "delegate")
        // This uses the same respondsToSelector guard as updateFullScreenButtons, applied to
        // updateColors.
        if (Foundation.invoke(delegate, "respondsToSelector:", Foundation.createSelector("updateColors")).toBoolean()) {
            Foundation.invoke(delegate, "updateColors")
        }
    }
}

fun orderFrontRegardless(window: Window) {
    Dispatchers.getPrimordial().dispatch(EmptyCoroutineContext) {
        val windowPtr = macosWindowPtr(window)
        // The work runs after dispatch, so a failed lookup can only be logged, and return@dispatch
        // keeps ID.NIL away from the native call.
        if (windowPtr == ID.NIL) {
            Logger.warn("Cannot order window front: failed to get native window pointer")
            return@dispatch
        }

        MacosInteropLibrary.getInstance().orderFrontRegardless(windowPtr)
    }
}

fun macosWindowPtr(w: Window): ID {
    try {
        val cPlatformWindow = getPlatformWindow(w)
        if (cPlatformWindow != null) {
            // The "ptr" field is declared in the superclass of the platform window class
            val ptrField = cPlatformWindow.javaClass.superclass.getDeclaredField("ptr").apply { isAccessible = true }
            // The long value is the native address wrapped in ID, and any reflection failure lands
            // in the catch and yields ID.NIL.
            return ID(ptrField.getLong(cPlatformWindow))
        }
    } catch (t: Throwable) {
        Logger.warn(t, "Fail to get platform window from awt window.")
    }

    return ID.NIL
}

private fun getPlatformWindow(w: Window): Any? {
    try {
        val awtAccessorClass = Class.forName("sun.awt.AWTAccessor")
        // getComponentAccessor is static, which is why invoke gets a null receiver.
        val componentAccessor = awtAccessorClass.getMethod("getComponentAccessor").invoke(null)
        val getPeer: Method = componentAccessor.javaClass.getMethod("getPeer", Component::class.java)
        getPeer.isAccessible = true
        val peer = getPeer.invoke(componentAccessor, w)
        // A null peer or a null platform window falls through to the final return null without
        // logging.
        if (peer != null) {
            val cWindowPeerRef = peer.javaClass
            val getPlatformWindowMethod = cWindowPeerRef.getMethod("getPlatformWindow")
            val cPlatformWindow = getPlatformWindowMethod.invoke(peer)
            if (cPlatformWindow != null) {
                return cPlatformWindow
            }
        }
    } catch (t: Throwable) {
        Logger.warn(t, "Fail to get cPlatformWindow from awt window.")
    }
    return null
}
