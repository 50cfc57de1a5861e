package com.jetbrains.toolbox.fileAssociationsWindows

import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.interop.Win32Registry
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import okio.Path

/** How much of an app's Open With registration the registry holds. */
enum class OpenableAppRegistration { FULL, PARTIAL, NOT_REGISTERED_AT_ALL }

/**
 * The current user's file associations in the Windows registry (`HKCU\Software\Classes`): an app kept under a ProgID
 * that Open With offers, and the extensions whose `OpenWithProgids` list that ProgID.
 */
class WindowsAssociations(
  private val registry: Win32Registry,
  private val notifyShell: () -> Unit = { Shell32Notify.INSTANCE.SHChangeNotify(SHCNE_ASSOCCHANGED, SHCNF_IDLIST, null, null) },
) {

  /** One ProgID per channel, so a new build of the same channel replaces the registration of the previous one. */
  fun generateProgId(item: LocalFeedItem): String =
    "${item.applicationType}.${item.channelId}".filter { it.isLetterOrDigit() || it == '.' || it == '-' }.take(MAX_PROG_ID_LENGTH)

  fun registerOpenableApp(progId: String, exePath: Path, argsForOpenWith: List<String>?, friendlyAppName: String) {
    expectedValues(progId, exePath, argsForOpenWith, friendlyAppName).forEach { (key, value) ->
      registry.writeValue(Win32Registry.Hive.HKCU, key.first, key.second, value)
    }
  }

  fun checkOpenableApp(progId: String, exePath: Path, argsForOpenWith: List<String>?, friendlyAppName: String): OpenableAppRegistration {
    val expected = expectedValues(progId, exePath, argsForOpenWith, friendlyAppName)
    val actual = expected.keys.associateWith { (key, name) -> registry.readValue(Win32Registry.Hive.HKCU, key, name) }
    return when {
      actual == expected -> OpenableAppRegistration.FULL
      actual.values.all { it == null } -> OpenableAppRegistration.NOT_REGISTERED_AT_ALL
      else -> OpenableAppRegistration.PARTIAL
    }
  }

  fun deregisterOpenableApp(progId: String) {
    registry.deleteKeyRecursively(Win32Registry.Hive.HKCU, "$CLASSES\\$progId")
  }

  fun addAppToExtensionHandlers(progId: String, extension: String) {
    registry.writeValue(Win32Registry.Hive.HKCU, openWithProgIdsKey(extension), progId, "")
  }

  fun checkExtensionHandler(progId: String, extension: String): Boolean =
    progId in registry.listValues(Win32Registry.Hive.HKCU, openWithProgIdsKey(extension))

  fun removeAppFromExtensionHandlers(progId: String, extension: String) {
    registry.deleteValue(Win32Registry.Hive.HKCU, openWithProgIdsKey(extension), progId)
  }

  /** Tells Explorer to reread the associations, so Open With shows the change at once. */
  fun notifyShellAboutChangedAssociations() = notifyShell()

  /** Registry values of a full registration: (key, value name) to value; the empty name is the key's default. */
  private fun expectedValues(progId: String, exePath: Path, argsForOpenWith: List<String>?, friendlyAppName: String): Map<Pair<String, String>, String> {
    val args = (argsForOpenWith ?: listOf("%1")).joinToString(" ") { if (it.contains(' ') || it == "%1") "\"$it\"" else it }
    return mapOf(
      ("$CLASSES\\$progId" to "") to friendlyAppName,
      ("$CLASSES\\$progId\\shell\\open" to "FriendlyAppName") to friendlyAppName,
      ("$CLASSES\\$progId\\shell\\open\\command" to "") to "\"$exePath\" $args",
      ("$CLASSES\\$progId\\DefaultIcon" to "") to "\"$exePath\",0",
    )
  }

  private fun openWithProgIdsKey(extension: String) = "$CLASSES\\.${extension.removePrefix(".")}\\OpenWithProgids"

  @Suppress("FunctionName")
  internal interface Shell32Notify : StdCallLibrary {
    fun SHChangeNotify(eventId: Int, flags: Int, item1: Pointer?, item2: Pointer?)

    companion object {
      val INSTANCE: Shell32Notify by lazy { Native.load("shell32", Shell32Notify::class.java, W32APIOptions.DEFAULT_OPTIONS) }
    }
  }

  internal companion object {
    const val CLASSES = "Software\\Classes"
    const val MAX_PROG_ID_LENGTH = 39
    const val SHCNE_ASSOCCHANGED = 0x08000000
    const val SHCNF_IDLIST = 0
  }
}
