package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

/**
 * Names a project: its path, or an id given by its source.
 */
@Serializable
data class ProjectId(val value: String) {
  override fun toString(): String = value
}
