/*
 * Wraps another ProjectManager and exposes its state with every RemoteProject filtered out,
 * delegating all other members.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.common.coroutines.flow.mapState

import kotlinx.coroutines.flow.StateFlow

class LocalProjectManager(delegate: ProjectManager) : ProjectManager by delegate {
    override val state: StateFlow<ProjectManager.Model> = delegate.state.mapState {
        it.filteredBy { it !is RemoteProject }
    }
}
