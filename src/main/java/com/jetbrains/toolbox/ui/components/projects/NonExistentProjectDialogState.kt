/*
 * Holds the project id and path shown by the missing-path dialog, and compares by value so equal
 * states work the same as remember keys.
 */
package com.jetbrains.toolbox.ui.components.projects

import com.jetbrains.toolbox.tools.model.ProjectId

class NonExistentProjectDialogState(val projectId: ProjectId, val path: String) {
  override fun toString(): String = "NonExistentProjectDialogState(projectId=$projectId, path=$path)"

  override fun hashCode(): Int {
    var result = projectId.hashCode()
    // Example: an id hash of 2 and a path hash of 5 give 2 * 31 + 5 = 67.
    result = result * 31 + path.hashCode()
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is NonExistentProjectDialogState) return false
    if (projectId != other.projectId) return false
    if (path != other.path) return false
    return true
  }
}
