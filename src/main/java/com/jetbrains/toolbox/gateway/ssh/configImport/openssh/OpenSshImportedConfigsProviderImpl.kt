/*
 * Reads an OpenSSH client configuration file into one imported source whose configs are its
 * concrete host aliases, either once or as a flow that rereads it when its modification time
 * changes. getImportedSshConfigs expands a leading ~/, reads the text on the IO dispatcher and
 * passes it to parse, which builds the configs. enrichTitles polls the file's metadata and, after
 * each change, calls getImportedSshConfigs again and rewrites the titles.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport.openssh

import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfig
import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfigProvider
import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfigs
import com.jetbrains.toolbox.gateway.ssh.configImport.intellij.ImportedSshConnectionInfo
import java.io.IOException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/**
 * Reads the Host entries of an OpenSSH client configuration file. Host patterns with wildcards or
 * negations are no hosts of their own and are skipped; HostName, User, Port and IdentityFile fill
 * each alias' connection, with the alias, the local user and port 22 where they are absent.
 */
class OpenSshImportedConfigsProviderImpl(
  private val configPath: String,
  private val fileSystem: FileSystem,
) : ImportedSshConfigProvider {

  override suspend fun getImportedSshConfigs(): List<ImportedSshConfigs> = withContext(Dispatchers.IO) {
    val path = configPath.expandHome().toPath()
    val text = try {
      // An absent file leaves the whole call with an empty list, so parse only sees text that was
      // actually read.
      if (fileSystem.exists(path)) fileSystem.read(path) { readUtf8() } else return@withContext emptyList()
    } catch (e: IOException) {
      Logger.warn(e, "Couldn't read the SSH configuration $configPath")
      return@withContext emptyList()
    }
    // The path as written, before ~/ expansion, names the source.
    listOf(ImportedSshConfigs(SOURCE, configPath, parse(text)))
  }

  /**
   * The hosts with titles that name where each alias leads ("alias (user@host:port)"); emits again
   * whenever the file changes.
   */
  fun enrichTitles(): Flow<List<ImportedSshConfigs>> = flow {
    // Starting at -1 makes the first check always emit; a missing file gives null, so a file that
    // disappears causes one emit of an empty list and stays quiet until it returns.
    var lastModified: Long? = -1
    while (true) {
      val modified = fileSystem.metadataOrNull(configPath.expandHome().toPath())?.lastModifiedAtMillis
      if (modified != lastModified) {
        lastModified = modified
        emit(getImportedSshConfigs().map { configs ->
          configs.copy(configs = configs.configs.map { config ->
            val info = config.connectionInfo
            config.copy(title = "${config.alias} (${info.userName}@${info.host}:${info.port})")
          })
        })
      }
      // The loop only ends when the collector cancels the flow.
      delay(5.seconds)
    }
  }.flowOn(Dispatchers.IO)

  companion object {
    const val SOURCE = "openssh"

    // Only the ~/ prefix is expanded; a ~user form is left as it is.
    private fun String.expandHome(): String =
      if (startsWith("~/")) System.getProperty("user.home") + substring(1) else this

    internal fun parse(text: String): List<ImportedSshConfig> {
      class Entry(val aliases: List<String>, val options: MutableMap<String, MutableList<String>> = mutableMapOf())

      val entries = mutableListOf<Entry>()
      var current: Entry? = null
      for (rawLine in text.lines()) {
        val line = rawLine.trim()
        if (line.isEmpty() || line.startsWith("#")) continue
        // The keyword ends at the first space, '=' or tab, so 'Port=2222', 'Port 2222' and
        // 'Port<tab>2222' all give port; lowercasing makes keywords case-insensitive.
        val key = line.substringBefore(' ').substringBefore('=').substringBefore('\t').lowercase()
        // The value is the rest after the keyword with separators trimmed and one pair of
        // surrounding double quotes removed, e.g. 'IdentityFile = "~/.ssh/id"' gives ~/.ssh/id.
        val value = line.substring(key.length).trimStart(' ', '\t', '=').trim().removeSurrounding("\"")
        // A Host line starts a new entry holding only its aliases without *, ? or !, so 'Host *'
        // collects options but yields no config; a Match line, and any line before the first Host,
        // leaves no current entry, so options there are dropped.
        when (key) {
          "host" -> current = Entry(value.split(Regex("\\s+")).filter { alias -> alias.none { it in "*?!" } }).also { entries += it }
          "match" -> current = null
          else -> current?.options?.getOrPut(key) { mutableListOf() }?.add(value)
        }
      }
      // Each kept alias of an entry becomes its own config sharing the entry's options; values
      // were appended in file order, so the first HostName, User and Port win.
      return entries.flatMap { entry ->
        entry.aliases.map { alias ->
          val host = entry.options["hostname"]?.firstOrNull() ?: alias
          // The local JVM's user.name stands in when no User is set.
          val user = entry.options["user"]?.firstOrNull() ?: System.getProperty("user.name")
          val port = entry.options["port"]?.firstOrNull()?.toIntOrNull() ?: 22
          // All IdentityFile values are kept, in order, each with ~/ expanded.
          val keys = entry.options["identityfile"].orEmpty().map { it.expandHome() }
          ImportedSshConfig(
            id = alias,
            alias = alias,
            title = alias,
            connectionInfo = ImportedSshConnectionInfo(host, port, user, keys),
          )
        }
      }
    }
  }
}
