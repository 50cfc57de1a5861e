/*
 * Reads and rewrites a property-list XML document found under a bundle directory, and resolves an
 * icon file and an executable from its entries. Every tag name, key name, relative path and log
 * text comes from helperDecodedStrings, a table filled once when the companion object is
 * initialised. openInfoPlist parses the document with a builder that has external entities off and
 * checks its root tag. findKeys then maps key texts to their key elements, and each caller takes
 * the matching value element from that key's following siblings. Only patchPlist writes anything:
 * it removes the old pairs before appending new ones, then saves the document over the file it
 * read.
 */
package com.jetbrains.toolbox

import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

class PlistHelper {

  /**
   * Input to patchPlist; version is written as the value of three separate keys.
   */
  data class PListUpdate(
    val bundleName: String,
    val bundleIdentifier: String,
    val version: String,
    val targetLocation: String,
    val iconFilePath: String
  )

  /**
   * Result of readPlist: the bundle's absolute path and either a resolved icon file or the default
   * icon path.
   */
  data class PListParsed(val targetLocation: String, val iconFilePath: String)

  companion object {

    /**
     * The nested decodeChunks shares count, so the strings fill the slots in call order: all
     * chunks of the first call come before those of the second.
     */
    private val helperDecodedStrings: Array<String> = run {
      val result = Array(47) { "" }
      var count = 0
      // Each part is a run of chunks; the first chunk's length is given here, every later one is prefixed by its length char.
      fun decodeChunks(encoded: String, firstLength: Int, key: Int) {
        var length = firstLength
        var pos = 0
        while (true) {
          result[count++] = decodeStringHelper(key, toKeyedCharsHelper(encoded.substring(pos, pos + length)))
          pos += length
          if (pos >= encoded.length) break
          length = encoded[pos].code
          pos++
        }
      }
      decodeChunks("", 0x13, 11)
      decodeChunks("", 0x0c, 29)
      result
    }

    /**
     * A one-char chunk gets an extra XOR before the positional pass in decodeStringHelper.
     */
    private fun toKeyedCharsHelper(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x4e).toChar()
      }
      return chars
    }

    /**
     * Each char is XORed with key combined with a mask picked by index modulo 7, so index 8 uses
     * the same mask as index 1.
     */
    private fun decodeStringHelper(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 100
          1 -> 113
          2 -> 22
          3 -> 32
          4 -> 84
          5 -> 16
          else -> 78
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      // Interning lets equal decoded strings share one instance.
      return String(chars).intern()
    }

    /**
     * A Throwable from parsing, or a root tag other than the expected one, is reported through
     * errorResult, together with the file path or the tag found.
     */
    private fun openInfoPlist(bundlePath: File): Document = getInfoPlistPath(bundlePath).let { infoPlistPath ->
      val errorPrefix = "${helperDecodedStrings[44]}$infoPlistPath"
      val doc = try {
        getDocBuilder().parse(infoPlistPath)
      } catch (e: Throwable) {
        errorResult("$errorPrefix${helperDecodedStrings[31]}${e.message}", e)
      }
      val type = doc.documentElement.tagName
      if (type != helperDecodedStrings[20]) {
        errorResult("${helperDecodedStrings[25]}$type")
      }
      doc
    }

    private fun getInfoPlistPath(bundlePath: File): File = bundlePath / helperDecodedStrings[30]

    /**
     * The check starts at start itself, then walks the following siblings and skips text and other
     * non-element nodes.
     */
    private fun nextSiblingElement(start: Element?, expectedTagName: String): Element? {
      var node: Node? = start
      while (node != null) {
        (node as? Element)?.takeIf { it.tagName == expectedTagName }?.let { return it }
        node = node.nextSibling
      }
      return null
    }
    
    /**
     * getElementsByTagName searches all descendants, so keys in nested dicts count too; if a key
     * text occurs twice, the later one in document order wins.
     */
    private fun findKeys(doc: Document, keysToFind: Set<String>): Map<String, Element> {
      val res = mutableMapOf<String, Element>()
      val dicts = doc.documentElement.getElementsByTagName(helperDecodedStrings[12])
      for (i in 0 until dicts.length) {
        val dict = dicts.item(i) as? Element ?: continue
        val keys = dict.getElementsByTagName(helperDecodedStrings[2])
        for (j in 0 until keys.length) {
          val key = keys.item(j) as? Element ?: continue
          val content = key.textContent
          if (content in keysToFind) {
            res[content] = key
          }
        }
      }
      return res
    }

    private fun lastChildElement(parent: Element, childTag: String): Element? {
      // Scans only direct children, from the end, so the last matching child is returned.
      for (i in parent.childNodes.length - 1 downTo 0) {
        (parent.childNodes.item(i) as? Element)?.takeIf { it.tagName == childTag }?.let { return it }
      }
      return null
    }

    /**
     * Removing comes first so that the pairs appended afterwards are not picked up by findKeys and
     * removed again.
     */
    fun patchPlist(path: File, parsed: PListUpdate) {
      openInfoPlist(path).let { doc ->
        findKeys(doc, setOf(
          helperDecodedStrings[21], helperDecodedStrings[13], helperDecodedStrings[19], helperDecodedStrings[16],
          helperDecodedStrings[41], helperDecodedStrings[17], helperDecodedStrings[0]
        )).values.forEach { el ->
          val parent = el.parentNode
          // Removes the value element that follows the key, then the key itself.
          parent.removeChild(nextSiblingElement(el, helperDecodedStrings[34]))
          parent.removeChild(el)
        }
        // Appends to the last dict-like child of the root, creating one if none exists.
        val dict = lastChildElement(doc.documentElement, helperDecodedStrings[26])
          ?: doc.documentElement.appendChild(doc.createElement(helperDecodedStrings[26])) as Element

        dict.appendChild(doc.createElement(helperDecodedStrings[18]))
          .appendChild(doc.createTextNode(helperDecodedStrings[45]))
        dict.appendChild(doc.createElement(helperDecodedStrings[34])).appendChild(doc.createTextNode(parsed.bundleName))
        dict.appendChild(doc.createElement(helperDecodedStrings[18]))
          .appendChild(doc.createTextNode(helperDecodedStrings[38]))
        dict.appendChild(doc.createElement(helperDecodedStrings[34]))
          .appendChild(doc.createTextNode("${helperDecodedStrings[5]}${parsed.bundleIdentifier}"))
        dict.appendChild(doc.createElement(helperDecodedStrings[18]))
          .appendChild(doc.createTextNode(helperDecodedStrings[27]))
        dict.appendChild(doc.createElement(helperDecodedStrings[34])).appendChild(doc.createTextNode(parsed.version))
        dict.appendChild(doc.createElement(helperDecodedStrings[18]))
          .appendChild(doc.createTextNode(helperDecodedStrings[46]))
        dict.appendChild(doc.createElement(helperDecodedStrings[34])).appendChild(doc.createTextNode(parsed.version))
        dict.appendChild(doc.createElement(helperDecodedStrings[18]))
          .appendChild(doc.createTextNode(helperDecodedStrings[42]))
        dict.appendChild(doc.createElement(helperDecodedStrings[34])).appendChild(doc.createTextNode(parsed.version))

        dict.appendChild(doc.createElement(helperDecodedStrings[18]))
          .appendChild(doc.createTextNode(helperDecodedStrings[17]))
        dict.appendChild(doc.createElement(helperDecodedStrings[34]))
          .appendChild(doc.createTextNode(parsed.iconFilePath))

        dict.appendChild(doc.createElement(helperDecodedStrings[18]))
          .appendChild(doc.createTextNode(helperDecodedStrings[43]))
        dict.appendChild(doc.createElement(helperDecodedStrings[34]))
          .appendChild(doc.createTextNode(parsed.targetLocation))
        // Writes the changed DOM back to the same file it was read from.
        doc.writeToFile(getInfoPlistPath(path))
      }
    }

    /**
     * Falls back to the default icon under StandardPaths.applicationDir whenever no key matches,
     * the value lacks the expected suffix, or the resolved file is not a regular file.
     */
    fun readPlist(path: File): PListParsed {
      val defaultIconPath = (StandardPaths.applicationDir / helperDecodedStrings[22]).absolutePath
      return openInfoPlist(path).let { doc ->
        val iconFileName = findKeys(doc, setOf(helperDecodedStrings[28])).let { map ->
          map.keys.firstNotNullOfOrNull { key ->
            if (key != helperDecodedStrings[17]) return@firstNotNullOfOrNull null
            // The value must end with the expected suffix; values that don't are logged and
            // skipped.
            nextSiblingElement(map[key], helperDecodedStrings[34])?.textContent.takeIf { node ->
              (node?.endsWith(helperDecodedStrings[8]) == true).also { matched -> if (!matched) Logger.debug("${helperDecodedStrings[36]}$node") }
            }?.let { node ->
              val fullPath = path / "${helperDecodedStrings[11]}$node"
              // The path is built under the bundle directory with a fixed prefix, and it is kept
              // only if it is an existing regular file.
              fullPath.takeIf { file -> file.isFile }.also { if (it == null) Logger.debug("${helperDecodedStrings[10]}$fullPath") }
            }?.also { file ->
              Logger.debug("${helperDecodedStrings[23]}$file")
            }
          }?.absolutePath
        } ?: defaultIconPath
        // The map of found keys also drives the log lines above.
        PListParsed(path.absolutePath, iconFileName)
      }
    }

    /**
     * A new factory is made on each call; switching off external general and parameter entities
     * keeps the parser from loading external entity content.
     */
    private fun getDocBuilder() = DocumentBuilderFactory.newInstance().apply {
      isNamespaceAware = true
      setFeature(helperDecodedStrings[29], false)
      setFeature("http://xml.org/sax/features/external-general-entities", false)
      setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    }.newDocumentBuilder()

    /**
     * Returns null if the key is absent, its value is missing or empty, or the resolved file does
     * not exist or is not executable.
     */
    fun resolveExecutablePath(appDirectory: File): File? {
      val keyElement = findKeys(openInfoPlist(appDirectory), setOf(helperDecodedStrings[9]))[helperDecodedStrings[3]]
        ?: return null
      val executableRelative = nextSiblingElement(keyElement, helperDecodedStrings[24])?.textContent
      if (executableRelative.isNullOrEmpty()) return null
      val exeFile = appDirectory / "${helperDecodedStrings[33]}$executableRelative"
      val absolutePathString = exeFile.absolutePath
      // The path is logged before the existence and executable checks, so it appears even when
      // null is returned.
      Logger.debug("${helperDecodedStrings[35]}$absolutePathString")
      if (!exeFile.exists()) return null
      if (!exeFile.canExecute()) return null
      return exeFile
    }
  }
}
