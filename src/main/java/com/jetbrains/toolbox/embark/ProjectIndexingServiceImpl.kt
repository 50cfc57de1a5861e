/*
 * Offers a start-or-cancel indexing action for each local file-system project and runs the indexer
 * for each indexing request. The action map is rebuilt whenever the active account or the project
 * model changes, and it is empty unless the account is internal. A project maps to INDEX while no
 * IndexingEntity exists for its id and to CANCEL once one does.
 */
package com.jetbrains.toolbox.embark

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.ProjectIndexingAction
import com.jetbrains.toolbox.project.ProjectIndexingService
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.tools.model.ProjectId
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.query
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class ProjectIndexingServiceImpl(
  private val coroutineScope: CoroutineScope,
  private val projectIndexer: ProjectIndexer,
  private val projectManager: ProjectManager,
  private val accountManager: AccountManager,
) : ProjectIndexingService {

  init {
    // Starting here means requests are handled from construction onward, with no separate start
    // call.
    handleIndexingRequests(coroutineScope)
  }

  // Indexing actions are offered to internal accounts only.
  override val actionsPerProject: Flow<Map<ProjectId, ProjectIndexingAction>> =
    accountManager.jba.activeAccount.transformLatest { activeAccount ->
      emitAll(
        if (!(activeAccount?.isInternal ?: false)) flowOf(emptyMap())
        else
          projectManager.state.transformLatest { model ->
            emitAll(
              model.projects
                .filterIsInstance<FileSystemProject>()
                .let { localProjects ->
                  if (localProjects.isEmpty()) return@let flowOf(emptyMap())
                  // An empty project list returns early because combining no flows would emit
                  // nothing. For example, projects A and B give {A=INDEX, B=CANCEL} once both
                  // queries have emitted.
                  combine(
                    localProjects.map { project ->
                      query {
                          // A null result means no request exists for this project.
                          IndexingEntity.findByProjectId(
                            project.id
                          )
                        }
                        .asValuesFlow()
                        .map { existingEntity ->
                          project.id to
                            if (existingEntity == null) ProjectIndexingAction.INDEX
                            else ProjectIndexingAction.CANCEL
                        }
                    }
                  ) { projectsToActions ->
                    projectsToActions.toMap()
                  }
                }
            )
          }
      )
    }

  /**
   * The returned Job is discarded by init, so this work stops only when coroutineScope is
   * cancelled.
   */
  private fun handleIndexingRequests(scope: CoroutineScope): Job =
    scope.launch {
      each(IndexingEntity).launchOnEach { request ->
        Logger.info { "Received indexing request for ${request.projectId}." }
        // The indexer receives the raw value of the ProjectId rather than the wrapper.
        projectIndexer.index(request.projectId.value)
      }
    }
}
