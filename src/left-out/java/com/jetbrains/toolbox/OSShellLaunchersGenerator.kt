/*
 * Builds a plain-text launcher script for an installed feed item on the current operating system.
 * generateShellScript makes a header line from the application build name and the current time,
 * then picks a Windows, Linux or macOS builder by OS. Each builder checks that the executable
 * exists and puts its path inside fixed script text. All the text comes from a string table that
 * buildStringTable fills once, when the object is first used.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationPackageType

import java.io.File
import java.time.LocalDateTime

/**
 * Generates shell scripts that launch installed applications on Windows, Linux and macOS.
 */
object OSShellLaunchersGenerator {

  // Text fragments of the generated scripts and error messages, decoded once on first use
  private val strings: Array<String?> = buildStringTable()

  fun generateShellScript(item: LocalFeedItem): String {
    val jrTag = Build.applicationFullNameVersion
    val now = LocalDateTime.now()
    val signedWithLove = "${strings[19]}$jrTag${strings[7]}$now"
    with(item) {
      // Windows is checked first, then Linux, then macOS; any other OS raises an error.
      return when {
        OS.isWindows -> generateShellScriptWindows(signedWithLove)
        OS.isLinux -> generateShellScriptLinux(signedWithLove)
        OS.isMac -> generateShellScriptMac(signedWithLove)
        else -> error(strings[1]!!)
      }
    }
  }

  private fun LocalFeedItem.generateShellScriptWindows(withLove: String): String {
    val exe = File(installDir) / feedItem.`package`.command
    if (!exe.exists()) error("${strings[0]}${feedItem.presentableFullNameAndVersionAndBuild}${strings[27]}$applicationDir")
    // The path goes through Win32Integration's argument quoting, so a path with spaces stays one
    // command token.
    val command = Win32Integration.convertArgListToString(listOf(exe.absolutePath))
    // trimMargin removes the margin prefix from each line of the assembled template.
    return "${strings[21]}$withLove${strings[8]}$command${strings[13]}".trimMargin()
  }

  private fun LocalFeedItem.generateShellScriptLinux(withLove: String): String {
    val executable = File(installDir) / feedItem.`package`.command
    if (!executable.exists()) error("${strings[0]}$installDir")
    val line = executable.absolutePath
    return "${strings[28]}$withLove${strings[2]}$line${strings[12]}"
  }

  private fun LocalFeedItem.generateShellScriptMac(withLove: String): String {
      val fullName = feedItem.`package`.type
      val dmg = applicationDir
      val appPath = when (fullName) {
      ApplicationPackageType.Dmg -> {
      // A Dmg install must exist and its path must end with the suffix held in the table;
      // otherwise this throws before the plist is read.
      if (!dmg.exists() || !dmg.absolutePath.endsWith(strings[16]!!)) {
          throw IllegalStateException("${strings[9]}$dmg")
      }
      // A null result from the plist lookup becomes an error, not a blank path.
      val executablePath = PlistHelper.resolveExecutablePath(dmg)
      executablePath?.absolutePath ?: error("${strings[4]}$dmg")
      }
      ApplicationPackageType.Zip -> {
        val command = feedItem.`package`.command
      // For Zip packages the command is resolved under the install root, and canonicalPath then
      // removes relative segments before the existence check.
      val relativeExecutable = getPathUnderRootDirectory(File(installDir), command)
      val resolvedPath = relativeExecutable.canonicalPath
      if (File(resolvedPath).exists() == false) error("${strings[5]}$resolvedPath${strings[22]}");
      resolvedPath
      }
      else -> error("${strings[10]}$fullName");
      }
      
      // Both branches return a path or throw, so this check only stops an empty string.
      if (appPath.isEmpty()) {
      error("${strings[11]}$dmg");
      }

      // Newer major versions get a different launch line
      val line = if (feedItem.majorVersion.order >= 201000) {
      "${strings[3]}$appPath${strings[23]}"
      } else {
        "${strings[18]}$appPath${strings[14]}"
        }

      return "${strings[26]}$withLove${strings[17]}$line${strings[15]}".trimMargin()
    }

  // Splits the encoded data into length-prefixed chunks and decodes each one into the table
  private fun buildStringTable(): Array<String?> {
    // Size 29 covers every index the builders read, 0 through 28.
    val table = arrayOfNulls<String>(29)
    var index = 0
    var data = ""
    var dataLength = data.length
    var chunkLength = 38
    var offset = -1
    // Each chunk is preceded by one char whose code gives the chunk's length. Chunks are decoded
    // with key 9 until the first data runs out, then a second source is read with key 83.
    outer@ while (true) {
      var key = 9
      offset++
      var chunk = data.substring(offset, offset + chunkLength)
      var pass = -1
      while (true) {
        val decoded = decodeChars(key, toKeyedChars(chunk))
        if (pass == 0) {
          table[index++] = decoded
          offset += chunkLength
          if (offset < dataLength) {
            // The offset++ at the next loop start skips this length char.
            chunkLength = data[offset].code
          } else {
            return table
          }
        } else {
          table[index++] = decoded
          offset += chunkLength
          if (offset < dataLength) {
            chunkLength = data[offset].code
            continue@outer
          }
          data = ""
          dataLength = data.length
          chunkLength = 6
          offset = -1
        }
        key = 83
        offset++
        chunk = data.substring(offset, offset + chunkLength)
        pass = 0
      }
    }
  }

  private fun toKeyedChars(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
      // Only a one-char chunk gets an extra XOR with 0x55.
      chars[0] = (chars[0].code xor 0x55).toChar()
    }
    return chars
  }

  private fun decodeChars(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      // The mask repeats every 7 positions. For example, index 8 uses 105 (8 % 7 = 1), XORed with
      // the chunk's key.
      val mask = when (i % 7) {
        0 -> 48
        1 -> 105
        2 -> 25
        3 -> 80
        4 -> 93
        5 -> 3
        else -> 85
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    // Interning makes equal decoded strings share one instance.
    return String(chars).intern()
  }

}
