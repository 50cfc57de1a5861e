/*
 * Collects Windows helpers: joining and parsing command lines, elevated launches and URL opening
 * through ShellExecuteEx, and building the current user's environment from the token's environment
 * block. It also maintains Start menu shortcuts and the autorun registry value, and provides thin
 * registry wrappers that map Hive to a JNA HKEY through the hkey extension. Shortcut, icon,
 * Explorer and network queries go through NativeInteropWin32.getInstance(). The methods that touch
 * the file system assert that they are off the main thread, and some startup-related methods
 * return immediately on other operating systems.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.app.os.Os
import com.jetbrains.app.os.win.Win32ArgumentHelper
import com.jetbrains.app.os.win.Win32RegistryHelper
import com.jetbrains.toolbox.getApplicationExecutable
import com.jetbrains.toolbox.getKnownFolderPathOrNull
import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.io.div
import com.jetbrains.toolbox.interop.Win32Registry.Hive
import com.jetbrains.toolbox.interop.icon.CompositeIconExtractor
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.image.internal.ImageData
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32
import com.sun.jna.platform.win32.ShellAPI
import com.sun.jna.platform.win32.Win32Exception
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.ptr.PointerByReference
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlin.jvm.optionals.getOrNull
import kotlinx.coroutines.flow.Flow
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/**
 * Maps a Hive to the JNA handle that the registry helpers expect. The two predefined roots map to
 * their fixed handles, and an AppKey's stored native value is rewrapped as a pointer, so the
 * AppKey must still be open whenever it is used.
 */
val Win32Registry.Hive.hkey
  get() = when (this) {
    Win32Registry.Hive.HKLM -> WinReg.HKEY_LOCAL_MACHINE
    Win32Registry.Hive.HKCU -> WinReg.HKEY_CURRENT_USER
    is Win32Registry.Hive.AppKey -> WinReg.HKEY(Pointer(this.hkey))
  }

object Win32Integration {
  /**
   * Converts list of command line arguments into
   * a string to pass into CreateProcess.
   */
  fun convertArgListToString(args: List<String>): String =
    args.joinToString(separator = " ") { Win32ArgumentHelper.quoteArgument(it) }

  private val argumentDelimiters = setOf(' ', '\n', '\t', '\r')

  /**
   * Converts command line passed to [CreateProcess] to an array of parameters.
   */
  fun convertStringToArgList(commandLine: String): List<String> {
    val list = mutableListOf<String>()
    var isInsideQuotes = false
    // A run of backslashes is only counted here, because the next character decides whether they
    // are literal or escape a quote.
    var backslashes = 0
    // True means no argument is pending. A quote sets it to false so that a pair of quotes with
    // nothing between them still yields an empty argument, e.g. two quotes, a space and x give an
    // empty string and x.
    var emptyArgumentAdded = true
    val argument = StringBuilder()

    // Writes the counted backslashes literally, all of them by default, and resets the count.
    fun flushBackslashes(number: Int = backslashes) {
      repeat(number) { argument.append('\\') }
      backslashes = 0
    }

    // Consecutive delimiters produce no empty arguments, because the flag stays true after each
    // store until a quote appears.
    fun storeArgument() {
      if (argument.isNotEmpty() || !emptyArgumentAdded) { // if we have accumulated something to store or didn't have non-argument before
        list.add(argument.toString())
        argument.clear()
        emptyArgumentAdded = true
      }
    }

    for (i in commandLine.indices) {
      val ch = commandLine[i]
      when (ch) {
        '"' -> {
          // Before a quote, 2n backslashes become n literal backslashes and the quote toggles
          // quoting, while 2n+1 become n backslashes plus a literal quote. For example, a, three
          // backslashes, a quote and b parse as a, one backslash, a quote and b.
          val isQuoteEscaped = backslashes % 2 == 1
          flushBackslashes(backslashes / 2)
          if (isQuoteEscaped) {
            argument.append('"')
          }
          else {
            isInsideQuotes = !isInsideQuotes
            emptyArgumentAdded = false
          }
        }
        '\\' ->
          backslashes++
        else -> {
          // Backslashes that are not followed by a quote stay literal, e.g. two backslashes before
          // b stay two.
          flushBackslashes()
          // Delimiters inside quotes are kept as part of the argument.
          if (ch in argumentDelimiters && !isInsideQuotes) {
            storeArgument()
          }
          else {
            argument.append(ch)
          }
        }
      }
    }
    // The end of input acts as a final delimiter: trailing backslashes are kept, and an argument
    // left inside an open quote is still stored.
    flushBackslashes()
    storeArgument()
    return list
  }

  /**
   * Runs the command elevated by shell.
   */
  fun runProcessElevated(file: File, parameters: List<String>, workingDirectory: File): ProcessHandle? {
    Logger.info("Running elevated ${convertArgListToString(listOf(file.path) + parameters)} in $workingDirectory")

    // The runas verb makes the shell request elevation, and the mask asks it to return the process
    // handle in hProcess.
    val execInfo = ShellAPI.SHELLEXECUTEINFO().apply {
      lpVerb = "runas"
      lpFile = file.path
      lpDirectory = workingDirectory.path
      nShow = SW_SHOWNORMAL
      this.lpParameters = convertArgListToString(parameters)
      fMask = 0x00000040 // SEE_MASK_NOCLOSEPROCESS
    }
    // The Boolean result is not checked; success is judged only by whether a usable hProcess came
    // back, otherwise null is returned.
    Shell32.INSTANCE.ShellExecuteEx(execInfo)
    val handle = execInfo.hProcess ?: return null
    if (handle == WinBase.INVALID_HANDLE_VALUE || handle.pointer == Pointer.NULL) return null
    // The native handle is used only to read the pid and is closed afterwards. The returned
    // ProcessHandle is empty if the process has already exited by then.
    val processId = Kernel32.INSTANCE.GetProcessId(handle)
    val processHandle = ProcessHandle.of(processId.toLong()).getOrNull()
    Kernel32.INSTANCE.CloseHandle(handle)
    return processHandle
  }

  private const val SW_SHOWNORMAL = 1

  /**
   * Counts 16-bit units up to the terminating zero, so the length is in UTF-16 units, not in bytes
   * or code points.
   */
  private fun Pointer.wcslen(): Int {
    var len = 0L
    while (getShort(len * 2) != 0.toShort()) len++
    return len.toInt()
  }

  /**
   * Reads the environment that Windows builds for the current process's token, without inheriting
   * this process's variables, into a map that keeps the block's order.
   */
  private fun getEnvironmentBlock(): Map<String, String> {
    val openedProcessToken = WinNT.HANDLEByReference()
    if (!Advapi32.INSTANCE.OpenProcessToken(
        Kernel32.INSTANCE.GetCurrentProcess(), WinNT.TOKEN_READ, openedProcessToken)) {
      throw Win32Exception(Kernel32.INSTANCE.GetLastError())
    }

    val ptrRef = PointerByReference()
    // On failure the token is closed here, because the finally below covers only the parsing
    // stage.
    if (!Win32Userenv.INSTANCE.CreateEnvironmentBlock(ptrRef, openedProcessToken.value, false)) {
      val error = Kernel32.INSTANCE.GetLastError()
      Kernel32Util.closeHandleRef(openedProcessToken)
      throw Win32Exception(error)
    }

    val result = LinkedHashMap<String, String>()
    try {
      // The block is a run of NUL-terminated UTF-16LE name=value strings and ends with an empty
      // string. Each step advances by length*2+2 bytes, e.g. A=1 is 3 units, so the pointer moves
      // 8 bytes.
      var current = ptrRef.value
      while (current.getShort(0) != 0.toShort()) {
        val lenInChars = current.wcslen()
        val bb: ByteArray = current.getByteArray(0, lenInChars * 2)
        val s = String(bb, Charsets.UTF_16LE)
        if (!s.contains('=')) {
          Logger.error("CreateEnvironmentBlock returned a string without '=': $s")
        }
        else {
          // Splits at the first '=', so a value may itself contain '=', and a repeated name keeps
          // the later value.
          result[s.substringBefore('=')] = s.substringAfter('=')
        }
        current = current.share((lenInChars * 2 + 2).toLong())
      }
    }
    finally {
      // Cleanup errors are logged and swallowed, so they cannot replace the result or an exception
      // already in flight.
      try {
        Kernel32Util.closeHandleRef(openedProcessToken)
      }
      catch (e: Exception) {
        Logger.error(e, "Can't closeHandleRef, skipping")
      }

      try {
        if (!Win32Userenv.INSTANCE.DestroyEnvironmentBlock(ptrRef.value)) {
          throw Win32Exception(Kernel32.INSTANCE.GetLastError())
        }
      }
      catch (e: Exception) {
        Logger.error(e, "Can't destroy environment block, skipping")
      }
    }
    return result
  }

  /**
   * Starts from the token's environment and overrides only the listed names that this process also
   * defines, matching each name exactly. Listed names that are absent here keep the block's value.
   */
  fun getCurrentUserEnvironment(): Map<String, String> {
    val result = LinkedHashMap(getEnvironmentBlock())
    for ((name, value) in System.getenv()) {
      if (preserveSystemEnvironmentVars.contains(name)) {
        result[name] = value
      }
    }
    return result
  }

  /** List of system environment variables to preserve from the caller process. This is merged on top of the obtained environment block. */
  val preserveSystemEnvironmentVars = listOf(
    "ALLUSERSPROFILE",
    "APPDATA",
    "CommonProgramFiles",
    "CommonProgramFiles(x86)",
    "CommonProgramW6432",
    "COMPUTERNAME",
    "HOMEDRIVE",
    "HOMEPATH",
    "LOCALAPPDATA",
    "LOGONSERVER",
    "ProgramData",
    "ProgramFiles",
    "ProgramFiles(x86)",
    "ProgramW6432",
    "PUBLIC",
    "SESSIONNAME",
    "SystemDrive",
    "SystemRoot",
    "USERNAME",
    "USERDNSDOMAIN",
    "USERDOMAIN",
    "USERDOMAIN_ROAMINGPROFILE",
    "USERPROFILE"
  )

  /**
   * Only .bat targets get a sibling icon path, e.g. run.bat becomes run.ico. Anything else returns
   * null, so no icon is passed.
   */
  fun String.getExternalIconPathForExecutable(): String? = if (this.endsWith(".bat")) this.replaceAfterLast('.', "ico") else null

  /**
   * Uses the Programs known folder, falling back to a fixed all-users Start menu path when the
   * lookup returns null.
   */
  private fun getShortcutsDirectory(): File {
    val knownFolderPathOrNull = com.jetbrains.toolbox.getKnownFolderPathOrNull(KnownFolders.FOLDERID_Programs)
                                ?: "C:\\ProgramData\\Microsoft\\Windows\\Start Menu\\Programs"
    return File(knownFolderPathOrNull)
  }

  fun ensureShortcut(lnkFileName: String, description: String, lnkTarget: String) {
    assertNotMainThread("java.io.File.exists()|mkdirs()")
    try {
      val shortcutsDirectory = getShortcutsDirectory()
      // If lnkFileName names an existing file, relative to the working directory or absolute, that
      // file is updated in place. Otherwise the name is resolved inside the shortcuts directory.
      val lnkFile = File(lnkFileName).takeIf { it.exists() } ?: shortcutsDirectory / lnkFileName
      val lnkInfo = readShortcutTarget(lnkFile)
      // Rewrites the shortcut only when it is missing or unreadable, or when its target or
      // description differs, so repeated calls leave a matching shortcut untouched.
      if (lnkInfo == null || lnkInfo.target != lnkTarget || lnkInfo.description != description) {
        // Creates any intermediate folders, such as a subfolder contained in the name.
        lnkFile.parentFile.mkdirs()
        NativeInteropWin32.getInstance().createLnkFile(
          WString(lnkFile.absolutePath),
          WString(lnkTarget),
          lnkTarget.getExternalIconPathForExecutable()?.let { WString(it) },
          WString(description)
        )
      }
    }
    catch (t: Throwable) {
      // Every failure, including native ones, is logged and swallowed, so callers get no signal of
      // it.
      Logger.error(t, "Failed to create shortcut to $lnkTarget")
    }
  }

  fun removeShortcut(lnkFileName: String) {
    assertNotMainThread("java.io.File.delete()")
    // The delete result is ignored, so a missing shortcut is not an error.
    val shortcutsDirectory = getShortcutsDirectory()
    (shortcutsDirectory / lnkFileName).delete()
  }

  fun readShortcutTarget(lnkFile: File): LnkInfo? {
    assertNotMainThread("java.io.File.exists()")
    if (!lnkFile.exists()) return null
    return try {
      // Strings are copied before freeLnkInfo releases the native structure. A null description
      // becomes "no description", and an empty target makes the result null.
      val lnkInfo = NativeInteropWin32.getInstance().readLnkFile(WString(lnkFile.absolutePath))
      val target = lnkInfo.target?.toString()
      val description = lnkInfo.description?.toString() ?: "no description"
      NativeInteropWin32.getInstance().freeLnkInfo(lnkInfo)
      if (target.isNullOrEmpty()) null else LnkInfo(target, description)
    }
    catch (t: Throwable) {
      Logger.error(t, "Failed to read shortcut to $lnkFile")
      null
    }
  }

  data class LnkInfo(val target: String, val description: String)

  /**
   * This path is relative to the shortcuts directory and includes a subfolder, which
   * ensureShortcut creates when needed.
   */
  private const val startMenuLnkFileName = "JetBrains Toolbox/JetBrains Toolbox.lnk"

  fun ensureStartMenuShortcut() {
    if (!Os.isWindows()) return
    val applicationExecutable = getApplicationExecutable()
    ensureShortcut(
      startMenuLnkFileName,
      "Launches JetBrains IDEs and allows opening projects via links. (version 3.4.2.80952)",
      applicationExecutable.toString()
    )
  }

  fun removeStartMenuShortcut() {
    removeShortcut(startMenuLnkFileName)
  }

  const val UNINSTALL_REGISTRY_PATH = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall"

  const val AUTORUN_REGISTRY_PATH = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run"

  const val AUTORUN_REGISTRY_ENTRY_NAME = "JetBrains Toolbox"

  fun ensureAutoRunEntry() {
    if (!Os.isWindows()) return
    val applicationExecutable = getApplicationExecutable()
    // The quoted executable path is followed by the minimize flag. The value is written only when
    // the current one differs, so an identical entry is left alone.
    val entryValue = "\"" + applicationExecutable + "\" --minimize"
    val existingValue = Win32RegistryHelper.readRegValue(WinReg.HKEY_CURRENT_USER, Win32Integration.AUTORUN_REGISTRY_PATH, Win32Integration.AUTORUN_REGISTRY_ENTRY_NAME)
    if (existingValue != entryValue) {
      Win32RegistryHelper.writeRegValue(WinReg.HKEY_CURRENT_USER, Win32Integration.AUTORUN_REGISTRY_PATH, Win32Integration.AUTORUN_REGISTRY_ENTRY_NAME, entryValue)
    }
  }

  fun removeAutoRunEntry() {
    if (!Os.isWindows()) return
    val existingValue = Win32RegistryHelper.readRegValue(WinReg.HKEY_CURRENT_USER, Win32Integration.AUTORUN_REGISTRY_PATH, Win32Integration.AUTORUN_REGISTRY_ENTRY_NAME)
    // Deletes only when a non-empty value is present, so a missing value never reaches
    // deleteRegValue.
    if (!existingValue.isNullOrEmpty()) {
      Win32RegistryHelper.deleteRegValue(WinReg.HKEY_CURRENT_USER, Win32Integration.AUTORUN_REGISTRY_PATH, Win32Integration.AUTORUN_REGISTRY_ENTRY_NAME)
    }
  }

  /**
   * These wrappers only translate Hive with hkey; wow6432 defaults to false and is forwarded to
   * the helper.
   */
  fun readRegValue(hkey: Hive, subKey: String, valueName: String, wow6432: Boolean = false): String? =
    Win32RegistryHelper.readRegValue(hkey.hkey, subKey, valueName, wow6432)

  fun readRegIntValue(hkey: Hive, subKey: String, valueName: String, wow6432: Boolean = false): Int? =
    Win32RegistryHelper.readRegIntValue(hkey.hkey, subKey, valueName, wow6432)

  fun writeRegValue(hkey: Hive, subKey: String, valueName: String, value: String, wow6432: Boolean = false) =
    Win32RegistryHelper.writeRegValue(hkey.hkey, subKey, valueName, value, wow6432)

  fun watchRegIntValueAsFlow(hkey: Hive, subKey: String, valueName: String): Flow<Int> = Win32RegistryHelper.watchRegIntValueAsFlow(hkey.hkey, subKey, valueName)

  fun deleteRegValue(hkey: Hive, subKey: String, valueName: String) = Win32RegistryHelper.deleteRegValue(hkey.hkey, subKey, valueName)

  fun deleteRegKey(hkey: Hive, subKey: String) = Win32RegistryHelper.deleteRegKey(hkey.hkey, subKey)

  fun listRegKeys(hkey: Hive, subKey: String, wow6432: Boolean = false): List<String> = Win32RegistryHelper.listRegKeys(hkey.hkey, subKey, wow6432)

  fun extractIcon(executablePath: File): ImageData? {
    // Requests size 256 only. A null result is logged and returns null, with no retry at another
    // size.
    val image = CompositeIconExtractor.extractIcon(executablePath, 256)
    if (image == null) {
      Logger.error { "No icon with requested size found for $executablePath" }
      return null
    }
    return try {
      val imagesBytes = ByteArrayOutputStream()
      // Any failure while encoding to PNG becomes null instead of propagating.
      ImageIO.write(image, "png", imagesBytes)
      ImageData(imagesBytes.toByteArray(), ImageType.PNG)
    }
    catch (t: Throwable) {
      Logger.error(t, "Cannot convert icon to PNG from $executablePath")
      null
    }
  }

  /**
   * Receives one call per instance found by visitVS17PlusInstances, with the strings already
   * converted and the build number parsed.
   */
  interface VisualStudio2017Visitor {
    fun visit(
      instanceId: String,
      displayName: String,
      version: String,
      buildNumber: BuildNumber,
      installPath: Path,
    )
  }

  /**
   * Reports true on other operating systems, so callers there never treat the connection as
   * restricted.
   */
  fun isUnrestrictedConnection(): Boolean = if (!Os.isWindows()) {
    true
  }
  else {
    NativeInteropWin32.getInstance().isUnrestrictedConnection()
  }

  /** Opens [url] with its registered handler (ShellExecuteEx); false when Windows reports failure. */
  fun openUrl(url: String): Boolean {
    val info = ShellAPI.SHELLEXECUTEINFO()
    // cbSize must hold the structure size. lpVerb is left unset, so the shell uses the default
    // verb for the URL.
    info.cbSize = info.size()
    info.lpFile = url
    info.nShow = SW_SHOWNORMAL
    return Shell32.INSTANCE.ShellExecuteEx(info)
  }

  /**
   * Returns false without doing anything on other operating systems.
   */
  fun openExplorerAndSelect(filename: String): Boolean = if (Os.isWindows()) {
    NativeInteropWin32.getInstance().openExplorerAndSelect(WString(filename))
  }
  else {
    false
  }

  fun setFileAttributesNormal(file: File) {
    assertNotMainThread("java.io.File.canonicalPath")
    // Applies FILE_ATTRIBUTE_NORMAL to the canonical path, which clears attributes such as
    // read-only. A failure is logged with the last Windows error message and is not thrown.
    val result = Kernel32.INSTANCE.SetFileAttributes(file.canonicalPath, WinDef.DWORD(WinNT.FILE_ATTRIBUTE_NORMAL.toLong()))
    if (!result) {
      Logger.error("Failed to set attributes to NORMAL for $file: ${Kernel32Util.getLastErrorMessage()}")
    }
  }

  fun visitVS17PlusInstances(visitor: VisualStudio2017Visitor): Boolean {
    // Display names are trimmed and install paths are converted to okio paths; the Boolean comes
    // straight from the native enumerator.
    return NativeInteropWin32.getInstance().enumerateVisualStudio2017PlusInstances { instanceId, displayName, version, buildNumber, installPath ->
      visitor.visit(
        instanceId.toString(),
        displayName.toString().trim(),
        version.toString(),
        BuildNumber(buildNumber.toString()),
        installPath.toString().toPath()
      )
    }
  }
}

