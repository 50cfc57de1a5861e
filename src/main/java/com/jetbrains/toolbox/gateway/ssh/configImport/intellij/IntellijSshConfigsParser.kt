package com.jetbrains.toolbox.gateway.ssh.configImport.intellij

import java.io.InputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/** One SSH configuration an IDE keeps in its options/sshConfigs.xml. */
data class IntellijSshConfig(
  val id: String,
  val username: String,
  val host: String,
  val port: Int,
  val keyPath: String?,
)

/** The projects an IDE last opened over one of its SSH configurations. */
data class IntellijSshRecentConnections(val configId: String, val projects: List<IntellijSshRecentProject>)

/** A project path on the remote host and the IDE (product code, build, install path) that last opened it. */
data class IntellijSshRecentProject(val projectPath: String, val productCode: String?, val buildNumber: String?, val idePath: String?)

/** An imported SSH configuration with the projects recently opened over it. */
data class IntellijImportedConfiguration(
  val sshConfig: IntellijSshConfig,
  val recentConnections: IntellijSshRecentConnections,
)

internal fun parseXml(input: InputStream): Element =
  DocumentBuilderFactory.newInstance().apply {
    isNamespaceAware = false
  }.newDocumentBuilder().parse(input).documentElement

internal fun Element.descendants(tag: String): List<Element> =
  getElementsByTagName(tag).let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }

/** The value of the first `<option name="[name]" value="..."/>` below this element. */
internal fun Element.option(name: String): String? =
  descendants("option").firstOrNull { it.getAttribute("name") == name && it.hasAttribute("value") }?.getAttribute("value")

/** Reads the `<sshConfig>` entries; an entry without id or host is skipped, a missing port is 22. */
object IntellijSshConfigsParser {
  fun parse(input: InputStream): List<IntellijSshConfig> =
    parseXml(input).descendants("sshConfig").mapNotNull { config ->
      val id = config.getAttribute("id").ifEmpty { return@mapNotNull null }
      val host = config.getAttribute("host").ifEmpty { return@mapNotNull null }
      IntellijSshConfig(
        id = id,
        username = config.getAttribute("username"),
        host = host,
        port = config.getAttribute("port").toIntOrNull() ?: 22,
        keyPath = config.getAttribute("keyPath").ifEmpty { null },
      )
    }
}

/**
 * Reads the recent connections: each entry names its SSH configuration by a `configId` option and
 * lists its projects, each with a `projectPath` option and the IDE's `productCode`, `buildNumber` and
 * `pathToIde`.
 */
object IntellijSshRecentConnectionsParser {
  fun parse(input: InputStream): List<IntellijSshRecentConnections> {
    val root = parseXml(input)
    val configIdOptions = root.descendants("option").filter { it.getAttribute("name") == "configId" && it.hasAttribute("value") }
    return configIdOptions.map { configIdOption ->
      val connection = configIdOption.parentNode as Element
      val projects = connection.descendants("option")
        .filter { it.getAttribute("name") == "projectPath" && it.hasAttribute("value") }
        .map { pathOption ->
          val project = pathOption.parentNode as Element
          IntellijSshRecentProject(
            pathOption.getAttribute("value"), project.option("productCode"), project.option("buildNumber"), project.option("pathToIde"),
          )
        }
      IntellijSshRecentConnections(configIdOption.getAttribute("value"), projects)
    }
  }
}
