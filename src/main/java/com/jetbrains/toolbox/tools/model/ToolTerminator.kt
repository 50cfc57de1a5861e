package com.jetbrains.toolbox.tools.model

/**
 * Closes a running tool so that it can be changed; false when the tool could not be closed.
 */
interface ToolTerminator {
  suspend fun terminate(toolInstance: ToolInstance): Boolean

  /**
   * True when [other] closes the tool for the same purpose, so one of them is enough.
   */
  fun isTerminationPurposeEqual(other: ToolTerminator): Boolean
}
