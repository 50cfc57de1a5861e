/*
 * Resolves the executable inside a macOS app bundle by parsing its Contents/Info.plist as XML and
 * finding the key element whose text is CFBundleExecutable. It then takes the text of the next
 * string element after that key. The name is joined onto Contents/MacOS, and the file is returned
 * only if it exists and can be executed. A parse failure, a root other than plist, or an empty
 * value yields null. The okio overload converts to and from File around the same lookup.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.io.div

import java.io.File

import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory

import okio.Path
import okio.Path.Companion.toOkioPath

import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

object PlistHelper : PlistResolver {
    private fun openInfoPlist(bundlePath: File): Document? {
        val plist = getInfoPlistPath(bundlePath)
        val document = try {
            getDocBuilder().parse(plist)
        } catch (e: Exception) {
            return null
        }
        val rootTagName = document.documentElement.tagName
        if (rootTagName != "plist") return null
        return document
    }

    private fun getInfoPlistPath(bundlePath: File): File = bundlePath / "Contents/Info.plist"

    private fun findKeys(doc: Document, keysToFind: Set<String>): Map<String, Element> {
        val result = linkedMapOf<String, Element>()
        // Searches every dict, including nested ones, so a later key with the same text overwrites
        // an earlier match in the result map.
        val dictElements = doc.documentElement.getElementsByTagName("dict")
        val length = dictElements.length
        for (dictElementId in 0 until length) {
            (dictElements.item(dictElementId) as? Element)?.let { dict ->
                val keyElements = dict.getElementsByTagName("key")
                val length = keyElements.length
                for (keyElementId in 0 until length) {
                    (keyElements.item(keyElementId) as? Element)?.let { keyElement ->
                        val key = keyElement.textContent
                        if (keysToFind.contains(key)) result[key] = keyElement
                    }
                }
            }
        }
        return result
    }

    private fun getDocBuilder(): DocumentBuilder {
        val factory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            // Loading of external DTDs and external entities is turned off, so parsing never
            // fetches the plist DTD or expands outside entities.
            setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        }
        return factory.newDocumentBuilder()
    }

    override fun resolveExecutablePath(appDirectory: Path): Path? {
        return resolveExecutablePath(appDirectory.toFile())?.let { it.toOkioPath() }
    }

    fun resolveExecutablePath(appDirectory: File): File? {
        assertNotMainThread("java.io.File.exists()|canExecute()")

        val doc = openInfoPlist(appDirectory) ?: return null
        val found = findKeys(doc, setOf("CFBundleExecutable"))
        val element = found["CFBundleExecutable"] ?: return null
        // In a plist, a value follows its key as a sibling. The search starts at the key itself
        // and skips text nodes and non-string elements. For example, key CFBundleExecutable
        // followed by string Foo yields Foo.
        val executableName = element.nextSiblingElement("string")?.textContent
        if (executableName.isNullOrEmpty()) return null

        val file = appDirectory / "Contents/MacOS/$executableName"
        Logger.debug("Resolved bundle executable path ${file.absolutePath}")
        if (!file.exists()) return null
        if (!file.canExecute()) return null
        return file
    }

    private fun Element.nextSiblingElement(name: String): Element? {
        var elem: Node? = this
        while (elem != null) {
            if ((elem as? Element)?.tagName == name) return elem
            elem = elem.nextSibling
        }
        return null
    }
}
