/*
 * Picks a writable folder for shell launchers on Linux or macOS. It reports the folder only if it
 * appears verbatim among the entries of the `path` string. `path` defaults to an environment
 * variable named by lookupStrings[5`], or to an empty string when that variable is unset. `init`
 * resolves the folder once and caches the result for resolveShellLinksTargetFolder; other systems
 * get null.
 */
package com.jetbrains.toolbox

import java.io.File

class OSShellLaunchersPathResolver(private val path: String = System.getenv(lookupStrings[5]) ?: "") {
  /**
   * Set once in init; null means no candidate was a writable directory listed in path.
   */
  private val myResolvedPath: String?


  init {
    myResolvedPath = resolveLinksPath()
  }

  /**
   * may be null if not resolved
   */
  fun resolveShellLinksTargetFolder(): String? {
    return myResolvedPath
  }


  private fun resolveLinksPath(): String? {
    val linksTargetFolder: String?
    linksTargetFolder = if (OS.isLinux) {
      resolvePathLinux()
    } else if (OS.isMac) {
      resolvePathMac()
    } else {
      null
    }

    // A writable folder is still dropped unless checkPATHVar finds it in path.
    return if (linksTargetFolder == null || !checkPATHVar(linksTargetFolder)) {
      null
    } else linksTargetFolder
  }

  private fun resolvePathLinux(): String? {
    // Returns the canonical form, so the later membership test compares the resolved path.
    var path = div(StandardPaths.getHome(), lookupStrings[1])
    if (resolvePath(path)) {
      return path.getCanonicalPath()
    }

    // Fallback candidate, tried only when the first is not a writable directory.
    path = div(div(StandardPaths.getHome(), lookupStrings[4]), lookupStrings[0])
    if (resolvePath(path)) {
      return path.getCanonicalPath()
    }

    return null
  }

  private fun resolvePathMac(): String? {
    val path = File(lookupStrings[3])
    return if (resolvePath(path)) {
      // Returns the lookup string as written, not canonicalised, so membership compares that exact
      // text.
      lookupStrings[3]
    } else null
  }

  private fun resolvePath(path: File): Boolean {
    // Both checks are needed: an existing but read-only directory fails.
    return path.isDirectory() && path.canWrite()
  }

  private fun checkPATHVar(value: String): Boolean {
    // Exact string match per entry: a trailing slash or other spelling of the same folder does not
    // match.
    return path.split(
        if (OS.isWindows) ';' else ':'
    ).contains(value)
  }

  companion object {
    private val lookupStrings: Array<String> = buildLookupStrings()

    // Each source holds chunks; the character after a chunk gives the length of the next one.
    private fun buildLookupStrings(): Array<String> {
      // Fills six slots in order, first with key 124 and chunk length 3, then from the second
      // source with key 60 and length 6.
      val result = arrayOfNulls<String>(6)
      var resultIndex = 0
      var source = ""
      var sourceLength = "".length
      var chunkLength = 3
      var position = -1
      var key = 124
      var secondSource = false
      while (true) {
        position++
        val chunk = source.substring(position, position + chunkLength)
        result[resultIndex++] = decodeString(key, decodeChars(chunk))
        position += chunkLength
        // The length character is skipped by the next iteration's position++, which lands on the
        // chunk start.
        if (position < sourceLength) {
          chunkLength = source[position].code
          continue
        }
        if (secondSource) {
          break
        }
        source = ""
        sourceLength = "".length
        chunkLength = 6
        position = -1
        key = 60
        secondSource = true
      }
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }

    private fun decodeChars(chars: String): CharArray {
      val result = chars.toCharArray()
      if (result.size < 2) {
        result[0] = (result[0].code xor 0x36).toChar()
      }
      return result
    }

    private fun decodeString(key: Int, chars: CharArray): String {
      val result = chars
      var i = 0
      val length = result.size
      while (length > i) {
        val c = result[i]
        // Mask repeats every seven characters, e.g. i=8 uses the mask for 1 (0x60), xored with the
        // fixed key.
        result[i] = (c.code xor (key xor when (i % 7) {
          0 -> 0x4B
          1 -> 0x60
          2 -> 52
          3 -> 0x51
          4 -> 0x61
          5 -> 31
          else -> 0x36
        })).toChar()
        i++
      }
      return String(result).intern()
    }
  }
}
