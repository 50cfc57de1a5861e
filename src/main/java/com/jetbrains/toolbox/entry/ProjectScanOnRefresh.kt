/*
 * Emits a SCAN event on the project refresh trigger on every call; the Boolean argument is never
 * read.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.project.ProjectRefreshTrigger

internal class ProjectScanOnRefresh(private val projectRefreshTrigger: ProjectRefreshTrigger) {
    suspend operator fun invoke(ignored: Boolean) {
        projectRefreshTrigger.emit(ProjectRefreshTrigger.Event.SCAN)
    }
}
