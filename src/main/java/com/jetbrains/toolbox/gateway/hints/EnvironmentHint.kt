package com.jetbrains.toolbox.gateway.hints

/**
 * A suggested environment (for example from an imported SSH configuration) that the user may
 * accept or decline; [source] names where it came from.
 */
interface EnvironmentHint {
  val id: String
  val environmentId: String
  val source: String
  val name: String
  val description: String
  val projectStubs: List<ProjectStub>

  fun accept()
  fun reject()

  /** A project the suggested environment is known to hold, and the IDE build that last opened it. */
  data class ProjectStub(
    val name: String,
    val description: String,
    val projectPath: String,
    val productCode: String,
    val buildNumber: String,
  )
}
