/*
 * Binds the native proc library through JNA when the companion is first initialized and exposes
 * the binding as INSTANCE. Off macOS, or when the library fails to load, INSTANCE is a stub whose
 * calls return 0, so callers get empty results instead of a crash.
 */
package com.jetbrains.toolbox.platform.os.mac.interop

import com.jetbrains.app.os.Os
import com.sun.jna.Library
import com.sun.jna.Native
import org.tinylog.kotlin.Logger

interface LibProc : Library {
  fun proc_listpids(type: Int, typeInfo: Int, buffer: IntArray, bufferSize: Int): Int

  fun proc_pidpath(pid: Int, buffer: ByteArray, bufferSize: Int): Int

  companion object {
    /**
     * Assigned once in init, so every caller shares one binding.
     */
    val INSTANCE: LibProc

    init {
      val instance: LibProc
      if (Os.Companion.isMac()) {
        instance = try {
          Native.load(
            "proc",
            LibProc::class.java
          )
        } catch (e: UnsatisfiedLinkError) {
          Logger.warn(
            e,
            "Unable to load libproc, skipping any process-related functionality"
          )
          // A load failure is only logged as a warning, and the stub is used instead.
          createStub()
        }
      } else {
        // This path logs an error but does not throw, so callers still get the stub.
        Logger.error("Should be called only on macOS")
        instance = createStub()
      }

      INSTANCE = instance
    }

    // No-op implementation used when libproc is unavailable
    private fun createStub() = object : LibProc {
      override fun proc_listpids(type: Int, typeInfo: Int, buffer: IntArray, bufferSize: Int): Int = 0

      override fun proc_pidpath(pid: Int, buffer: ByteArray, bufferSize: Int): Int = 0
    }
  }
}
