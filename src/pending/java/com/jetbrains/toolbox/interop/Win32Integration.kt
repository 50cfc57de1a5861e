package com.jetbrains.toolbox.interop

import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinReg

/**
 * Maps each Hive to a JNA HKEY; AppKey wraps its stored native handle.
 */
val Win32Registry.Hive.hkey
  get() = when (this) {
    Win32Registry.Hive.HKLM -> WinReg.HKEY_LOCAL_MACHINE
    Win32Registry.Hive.HKCU -> WinReg.HKEY_CURRENT_USER
    is Win32Registry.Hive.AppKey -> WinReg.HKEY(Pointer(this.hkey))
  }
