/*
 * Keeps the favorite projects found for each Space account and publishes them as one combined
 * collection. Results are stored per account id, and the public state flattens them into a set, so
 * a project reported by two accounts appears once. Two collectors start at construction.
 * Account-list changes drop removed accounts and scan only new ones, while refresh events rescan
 * every current account. Each batch of scans runs in parallel inside a fresh download session.
 */
package com.jetbrains.toolbox.project.space

import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.coroutines.flow.onChange
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.project.DetectedProject
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.project.ProjectRefreshTrigger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SpaceFavoriteProjectDetector(
  private val spaceFavoriteProjectScanner: SpaceFavoriteProjectScanner,
  private val spaceAccountProvider: SpaceAccountProvider,
  projectRefreshTrigger: ProjectRefreshTrigger,
  downloadManager: DownloadManager,
  coroutineScope: CoroutineScope,
) : ProjectDetector {

  /**
   * Keyed by account id so one account's results can be replaced or dropped without touching the
   * others.
   */
  private val _state = MutableStateFlow<Map<String, Collection<DetectedProject>>>(emptyMap())

  override val state: StateFlow<Collection<DetectedProject>> =
    _state.mapState { it.values.flatten().toSet() }

  init {
    coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
      spaceAccountProvider.accounts.onChange(emptyList()) { prev, next ->
        val prevIds = prev.map { it.id }.toSet()
        val ids = next.map { it.id }.toSet()
        // Only id sets are compared, so an account whose other fields change is not rescanned;
        // prev {a,b} and next {b,c} give removed {a} and added {c}.
        if (prevIds != ids) {
          val removed = prevIds - ids
          val added = ids - prevIds
          val addedAccounts = added.mapNotNull { id -> next.find { it.id == id } }
          removed.forEach { removeProjects(it) }
          withContext(downloadManager.createSession()) {
            // Waits for every launched scan to finish before leaving the download session's
            // context.
            coroutineScope {
              addedAccounts.forEach {
                launch {
                  scan(it)
                }
              }
            }
          }
        }
      }
    }

    coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
      // A new refresh event cancels the batch still running and starts a full rescan.
      projectRefreshTrigger.events.collectLatest {
        withContext(downloadManager.createSession()) {
          coroutineScope {
            spaceAccountProvider.accounts.value.forEach {
              launch {
                scan(it)
              }
            }
          }
        }
      }
    }
  }

  suspend fun scan(account: SpaceAccount) {
    val projects = spaceFavoriteProjectScanner.scan(account)
    // A scan that finishes after its account was removed stores nothing.
    if (spaceAccountProvider.accounts.value.none { it.id == account.id }) return
    // An empty result drops the account's entry rather than storing an empty collection.
    if (projects.isNotEmpty()) {
      setProjects(account.id, projects)
    } else {
      removeProjects(account.id)
    }
  }

  private fun setProjects(
    accountId: String,
    projects: Collection<DetectedProject>,
  ) {
    // update retries its transform on contention, so parallel scans do not overwrite each other's
    // entries.
    _state.update { map ->
      map + (accountId to projects)
    }
  }

  fun removeProjects(accountId: String) {
    _state.update { map ->
      map - accountId
    }
  }
}
