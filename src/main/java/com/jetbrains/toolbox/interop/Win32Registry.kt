package com.jetbrains.toolbox.interop

import okio.Path

/** The Windows registry: values and keys of a hive, and hive files loaded as private app keys. */
interface Win32Registry {
  sealed interface Hive {
    data object HKLM : Hive

    data object HKCU : Hive

    /** A hive file loaded by [loadAppKey]; [hkey] is the native handle. */
    class AppKey(val hkey: Long) : Hive
  }

  fun readValue(hkey: Hive, subKey: String, valueName: String, wow6432: Boolean = false): String?

  fun writeValue(hkey: Hive, subKey: String, valueName: String, value: String, wow6432: Boolean = false)

  fun readIntValue(hkey: Hive, subKey: String, valueName: String, wow6432: Boolean = false): Int?

  fun writeIntValue(hkey: Hive, subKey: String, valueName: String, value: Int, wow6432: Boolean = false)

  fun deleteKeyRecursively(hKey: Hive, subKey: String)

  fun deleteKey(hkey: Hive, subKey: String)

  fun deleteValue(hkey: Hive, subKey: String, valueName: String)

  fun listKeys(hkey: Hive, subKey: String, wow6432: Boolean = false): List<String>

  fun listValues(hkey: Hive, subKey: String, wow6432: Boolean = false): List<String>

  fun loadAppKey(file: Path): Hive.AppKey?

  fun closeKey(hkey: Hive.AppKey)

  /** Calls [callback] with the value whenever it changes, until closed. */
  fun watchValue(hkey: Hive, subKey: String, valueName: String, callback: (String?) -> Unit): AutoCloseable

  fun watchIntValue(hkey: Hive, subKey: String, valueName: String, callback: (Int?) -> Unit): AutoCloseable
}
