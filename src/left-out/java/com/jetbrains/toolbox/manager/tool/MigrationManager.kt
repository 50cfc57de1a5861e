/*
 * Declares a coroutine-scoped contract for migrating tools, publishing progress as a StateFlow of
 * State. Each State pairs one overall MigrationStatus with the list of tools, and each Tool
 * carries its own ToolMigrationStatus and optional error.
 */
package com.jetbrains.toolbox.manager.tool

import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

interface MigrationManager : CoroutineScope {
  val state: StateFlow<State>
  val anyToolsToMigrate: Boolean

  fun initialize()
  fun migrate()
  fun done()
  suspend fun addToolsToMigrate(tools: Set<Tool>)
  fun defaultVMOptionsTools(entries: List<ApplicationManagerModelLocalEntryModel>): Set<ApplicationIdAndChannel>

  enum class MigrationStep {
    Uninitialized,
    Idle,
    Preprocessing,
    Processing,
    Finished,
    Failed,
  }

  data class MigrationStatus(
    val step: MigrationStep,
    val text: String?,
    val isError: Boolean = false,
  )

  /**
   * When allFeedItems is not given, it defaults to a one-element list holding localFeedItem.
   */
  data class Tool(
    val localFeedItem: LocalFeedItem,
    val allFeedItems: List<LocalFeedItem> = listOf(localFeedItem),
    val customName: String? = null,
    val status: ToolMigrationStatus = ToolMigrationStatus.Unprocessed,
    val error: String? = null,
    val autoInstalled: Boolean = false,
    val shouldUseDefaultVMOptions: Boolean = true,
  ) {
    /**
     * Computed from the channel of localFeedItem on every read, so two Tools on the same channel
     * share a key.
     */
    val key: ApplicationIdAndChannel
      get() = localFeedItem.channel.toApplicationIdAndChannel()
  }

  enum class ToolMigrationStatus {
    Unprocessed,
    Processing,
    Success,
    Failure,
  }

  data class State(
    val status: MigrationStatus,
    val tools: List<Tool>,
  )

}
