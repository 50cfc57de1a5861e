/*
 * Publishes an observable list of project entries, which a suspending refresh reloads.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import kotlinx.coroutines.flow.StateFlow

interface ProjectsManager {

    val state: StateFlow<List<ApplicationManagerModelProjectEntry>>

    suspend fun refresh()
}
