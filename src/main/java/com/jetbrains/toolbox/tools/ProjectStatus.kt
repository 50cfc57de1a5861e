package com.jetbrains.toolbox.tools

/**
 * What a running tool reports about one of its open projects.
 */
enum class ProjectStatus {
  UNKNOWN,
  PREPARING,
  WORKING,
  READY,
  ERROR,
  CLOSED,
}
