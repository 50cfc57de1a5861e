package com.jetbrains.toolbox.gateway.ssh.autocompletion

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import com.jetbrains.toolbox.gateway.ssh.SshConnectionStringCache
import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfigs
import com.jetbrains.toolbox.gateway.ssh.hints.IdePathsService
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl

/** What a suggestion connects to, and what to do once an environment is made from it. */
data class AutocompletionData(
  val info: SshConnectionInfo,
  val onCreate: ((environmentId: String) -> Unit)? = null,
)

/** One group of suggestions of the new SSH environment field, keyed by the text they fill in. */
interface SshAutocompletionProvider {
  val name: LocalizableString
  val autocompletions: Map<String, AutocompletionData>

  fun canDelete(): Boolean

  fun delete(connectionString: String)
}

/** The connection strings the user entered before. */
class SshCacheAutocompletionProvider(private val cache: SshConnectionStringCache) : SshAutocompletionProvider {
  override val name: LocalizableString = trl("Recent connections")
  override val autocompletions: Map<String, AutocompletionData>
    get() = cache.entries().mapValues { (_, endpoint) -> AutocompletionData(endpoint) }

  override fun canDelete(): Boolean = true

  override fun delete(connectionString: String) = cache.remove(connectionString)
}

/**
 * The hosts of one imported configuration; an environment made from one of them remembers the IDEs
 * its projects were opened with.
 */
class ImportedSshAutocompletionProvider(
  private val configs: ImportedSshConfigs,
  private val idePathsService: IdePathsService,
) : SshAutocompletionProvider {
  override val name: LocalizableString = notr(configs.name)
  override val autocompletions: Map<String, AutocompletionData>
    get() = configs.configs.associate { config ->
      config.alias to AutocompletionData(config.connectionInfo) { environmentId ->
        idePathsService.addIdePaths(environmentId, config.projects.mapNotNull { it.idePath })
      }
    }

  override fun canDelete(): Boolean = false

  override fun delete(connectionString: String) = Unit
}
