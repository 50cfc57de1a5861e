/*
 * Implements Win32Registry by forwarding each call to Win32RegistryHelper after turning the Hive
 * into a JNA handle with the hkey extension. Private hives are the exception: loadAppKey opens a
 * registry file through RegLoadAppKey and returns an AppKey that holds the raw handle value. That
 * AppKey can be passed as a Hive to the other calls until closeKey releases it. The watch methods
 * return an AutoCloseable that the caller owns.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.app.os.win.Win32RegistryHelper
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinReg
import okio.Path
import org.tinylog.kotlin.Logger

class Win32RegistryImpl : Win32Registry {
  override fun readValue(hkey: Win32Registry.Hive, subKey: String, valueName: String, wow6432: Boolean): String? {
    return Win32RegistryHelper.readRegValue(hkey.hkey, subKey, valueName, wow6432)
  }

  override fun writeValue(
    hkey: Win32Registry.Hive,
    subKey: String,
    valueName: String,
    value: String,
    wow6432: Boolean
  ) {
    Win32RegistryHelper.writeRegValue(hkey.hkey, subKey, valueName, value, wow6432)
  }

  override fun readIntValue(hkey: Win32Registry.Hive, subKey: String, valueName: String, wow6432: Boolean): Int? {
    return Win32RegistryHelper.readRegIntValue(hkey.hkey, subKey, valueName, wow6432)
  }

  override fun writeIntValue(hkey: Win32Registry.Hive, subKey: String, valueName: String, value: Int, wow6432: Boolean) {
    Win32RegistryHelper.writeRegIntValue(hkey.hkey, subKey, valueName, value, wow6432)
  }

  /**
   * Uses the helper's recursive delete rather than deleteRegKey, which deleteKey below calls.
   */
  override fun deleteKeyRecursively(hKey: Win32Registry.Hive, subKey: String) {
    Win32RegistryHelper.deleteRegKeyRecursively(hKey.hkey, subKey)
  }

  override fun deleteKey(hkey: Win32Registry.Hive, subKey: String) {
    Win32RegistryHelper.deleteRegKey(hkey.hkey, subKey)
  }

  override fun deleteValue(hkey: Win32Registry.Hive, subKey: String, valueName: String) {
    Win32RegistryHelper.deleteRegValue(hkey.hkey, subKey, valueName)
  }

  override fun listKeys(hkey: Win32Registry.Hive, subKey: String, wow6432: Boolean): List<String> {
    return Win32RegistryHelper.listRegKeys(hkey.hkey, subKey, wow6432)
  }

  override fun listValues(hkey: Win32Registry.Hive, subKey: String, wow6432: Boolean): List<String> {
    return Win32RegistryHelper.listRegValues(hkey.hkey, subKey, wow6432)
  }

  override fun loadAppKey(file: Path): Win32Registry.Hive.AppKey? {
    val hKey = WinReg.HKEYByReference()
    // Requests only read, notify and enumeration rights, so the loaded hive is for reading and
    // watching. Any status other than success yields null without logging.
    val result = Advapi32.INSTANCE.RegLoadAppKey(
      file.toString(),
      hKey,
      // read-only access to the loaded hive
      WinNT.KEY_READ or WinNT.KEY_EXECUTE or WinNT.KEY_NOTIFY or WinNT.KEY_QUERY_VALUE or WinNT.KEY_ENUMERATE_SUB_KEYS,
      0,
      0
    )

    if (result != com.sun.jna.platform.win32.WinError.ERROR_SUCCESS) {
      return null
    }

    // Stores the native handle as a Long, so the AppKey carries no JNA types; the hkey extension
    // rebuilds the handle from it.
    return Win32Registry.Hive.AppKey(Pointer.nativeValue(hKey.value.pointer))
  }

  override fun closeKey(hkey: Win32Registry.Hive.AppKey) {
    // createConstant rebuilds the handle from the stored number. A failed close is only logged,
    // and the AppKey must not be used afterwards in either case.
    val result = Advapi32.INSTANCE.RegCloseKey(WinReg.HKEY(Pointer.createConstant(hkey.hkey)))
    if (result != com.sun.jna.platform.win32.WinError.ERROR_SUCCESS) {
      Logger.error("Failed to close private registry app key: $result")
    }
  }

  override fun watchValue(
    hkey: Win32Registry.Hive,
    subKey: String,
    valueName: String,
    callback: (String?) -> Unit
  ): AutoCloseable {
    // The helper invokes callback with the value, which may be null. The returned AutoCloseable
    // belongs to the caller.
    return Win32RegistryHelper.watchRegValue(hkey.hkey, subKey, valueName, callback)
  }

  override fun watchIntValue(
    hkey: Win32Registry.Hive,
    subKey: String,
    valueName: String,
    callback: (Int?) -> Unit
  ): AutoCloseable {
    return Win32RegistryHelper.watchRegIntValue(hkey.hkey, subKey, valueName, callback)
  }
}
