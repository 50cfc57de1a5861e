/*
 * Lists the machine's video controllers by querying the WMI class Win32_VideoController for its
 * Name and DriverVersion properties. COM is initialized for the current thread before the query
 * and uninitialized in a finally block. Any exception is logged, and the returned list keeps
 * whatever entries were added before the failure.
 */
package com.jetbrains.toolbox.win32

import com.sun.jna.platform.win32.COM.WbemcliUtil.WmiQuery
import com.sun.jna.platform.win32.Ole32
import org.tinylog.kotlin.Logger

data class VideoController(val name: String, val driverVersion: String)

fun allAvailableVideoControllers(): List<VideoController> = buildList {
    try {
        try {
            Ole32.INSTANCE.CoInitializeEx(null, Ole32.COINIT_MULTITHREADED)
            val wmi = WmiQuery("Win32_VideoController", Property::class.java)
            val result = wmi.execute()
            for (i in 0 until result.resultCount) {
                // Row index i selects the i-th controller, and each property value is converted
                // with toString.
                val name = result.getValue(Property.Name, i).toString()
                val driverVersion = result.getValue(Property.DriverVersion, i).toString()
                add(
                    VideoController(
                        name = name,
                        driverVersion = driverVersion
                    )
                )
            }
        } finally {
            // This is paired with CoInitializeEx above and runs even when the query throws.
            Ole32.INSTANCE.CoUninitialize()
        }
    } catch (ex: Exception) {
        Logger.warn(ex, "Failed to enumerate video controllers")
    }
}
