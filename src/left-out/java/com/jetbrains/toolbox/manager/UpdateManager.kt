/*
 * Update contract: status is observable and may be null, update suspends, while updateTo and
 * hasUpdate do not.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

interface UpdateManager : CoroutineScope {
    val status: StateFlow<UpdateInfo?>

    suspend fun update(force: Boolean)

    fun updateTo(toolBuild: ToolBuild)

    fun hasUpdate(): Boolean
}
