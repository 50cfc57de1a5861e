/*
 * Decides whether this process is the main Windows instance by creating a named, pagefile-backed
 * file mapping whose name is derived from a per-user key. If that name already exists, another
 * instance holds it. tryAcquireMainInstance builds the name through makeSingleApplicationKey and
 * then makeFileName. The main instance keeps its handle open until releaseMainInstance closes it,
 * while a secondary instance closes its handle at once.
 */
package com.jetbrains.toolbox.ipc

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.log.BootstrapLogger
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinError
import com.sun.jna.platform.win32.WinNT.HANDLE
import java.security.MessageDigest

internal class Win32ApplicationStartLock : ApplicationStartLock() {
  companion object {
    private const val PAGE_READWRITE = 0x04
  }

  /**
   * Non-null only while this process is the main instance; keeping this handle open keeps the
   * named mapping alive.
   */
  private var mainInstanceFileMapping: HANDLE? = null

  override fun tryAcquireMainInstance(bootstrapLogger: BootstrapLogger): Boolean {
    require(Os.isWindows()) { "This is a Windows-specific implementation" }

    var fileMapping: HANDLE? = null

    try {
      val uniqueKey = makeSingleApplicationKey()

      val mappingName = makeFileName(uniqueKey, "qipc_sharedmemory_")

      bootstrapLogger.info("Trying to acquire file mapping: $mappingName")

      // Passing INVALID_HANDLE_VALUE backs the mapping with the pagefile, so only its name matters
      // here.
      fileMapping = Kernel32.INSTANCE.CreateFileMapping(
        WinBase.INVALID_HANDLE_VALUE,
        null,
        PAGE_READWRITE,
        0,
        0xFFFF,
        "$mappingName\u0000"
      )

      if (fileMapping == null) {
        val errorCode = Kernel32.INSTANCE.GetLastError()
        bootstrapLogger.error("Failed to access file mapping: $errorCode")
        return false
      }

      // Read immediately after a successful call: CreateFileMapping returns a handle to an
      // existing mapping and signals it through ERROR_ALREADY_EXISTS.
      val lastError = Kernel32.INSTANCE.GetLastError()
      val mappingAlreadyExists = lastError == WinError.ERROR_ALREADY_EXISTS
      if (mappingAlreadyExists) {
        bootstrapLogger.info("instance type: SECONDARY")
        safeCloseHandle(bootstrapLogger, fileMapping)
      }
      else {
        bootstrapLogger.info("instance type: MAIN")
        mainInstanceFileMapping = fileMapping
      }

      return !mappingAlreadyExists
    }
    catch (e: Throwable) {
      bootstrapLogger.error("Unexpected error while checking the file mapping", e)
      safeCloseHandle(bootstrapLogger, fileMapping)
      // Clears the field only when it refers to the handle just closed.
      if (fileMapping == mainInstanceFileMapping) {
        mainInstanceFileMapping = null
      }
      throw e
    }
  }

  override fun releaseMainInstance(bootstrapLogger: BootstrapLogger) {
    safeCloseHandle(bootstrapLogger, mainInstanceFileMapping)
    mainInstanceFileMapping = null
  }

  fun makeSingleApplicationKey(): String {
    val digest = MessageDigest.getInstance("MD5")
    val uuid = "6CB3F228-C947-4507-AB81-7E65EFA92B87"
    digest.update(uuid.toByteArray())
    // Hashing the user profile path makes the key per user, so different users do not block each
    // other.
    val home = System.getenv("USERPROFILE")
               ?: throw IllegalStateException("USERPROFILE environment variable is not set")
    // Normalize path for hashing
    val homeStr = home.replace("\\", "/")
    digest.update(homeStr.toByteArray())
    val hashBytes = digest.digest()
    return hashBytes.joinToString("") { "%02x".format(it) }
  }

  fun makeFileName(key: String, prefix: String): String {
    // The key from makeSingleApplicationKey is 32 hex characters, so this branch is not reached
    // from tryAcquireMainInstance.
    if (key.isEmpty()) return ""

    val digest = MessageDigest.getInstance("SHA-1")
    val hashBytes = digest.digest(key.toByteArray())
    val hex = hashBytes.joinToString("") { "%02x".format(it) }
    // Remove non-letters from key
    val keyWithoutNonLetters = key.filter { it.isLetter() }

    return prefix + keyWithoutNonLetters + hex
  }

  /**
   * Accepts null and only logs failures, so callers in cleanup paths never see an Exception from
   * here.
   */
  private fun safeCloseHandle(bootstrapLogger: BootstrapLogger, fileMapping: HANDLE?) {
    if (fileMapping != null) {
      try {
        val closeResult = Kernel32.INSTANCE.CloseHandle(fileMapping)
        if (closeResult) {
          bootstrapLogger.info("Successfully closed file mapping handle")
        }
        else {
          val errorCode = Kernel32.INSTANCE.GetLastError()
          bootstrapLogger.warn("Failed to close handle: $errorCode")
        }
      }
      catch (e: Exception) {
        bootstrapLogger.warn("Error while closing handle", e)
      }
    }
  }
}
