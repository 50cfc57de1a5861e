/*
 * Stores each callback passed to hold, which keeps JNA callbacks from being garbage collected, and
 * returns the same callback.
 */
package com.jetbrains.toolbox.desktop.tray

import com.sun.jna.Callback

object NativeCallbackHolder {
    private val nativeCallbacks = mutableListOf<Callback>()
    fun <T : Callback> hold(callback: T): T {
        nativeCallbacks.add(callback)

        return callback
    }
}
