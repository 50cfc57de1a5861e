/*
 * JNA callback type given to the native queueOnMainThread; callback() runs the queued work.
 */
package com.jetbrains.toolbox.desktop.threading

import com.sun.jna.Callback

interface QueueOnMainThreadCallback : Callback {
    fun callback()
}
