package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

/**
 * What a refresh found for a channel: the update on offer, a skipped build, a roll back target,
 * and whether the update may be applied now.
 */
@Serializable
data class ChangeOptions(
  val update: ToolUpdate? = null,
  val skippedUpdate: ToolUpdate? = null,
  val downgrade: ToolUpdate.Full? = null,
  val status: Status = Status.Ok,
  val failedUpdate: FailedUpdate? = null,
  val ignoreAutoContinue: Boolean = false,
) {
  @Serializable
  enum class Status { Ok, Postponed, DirectoryIsNotWritable }

  /**
   * A postponed update may still be applied by the user; one into a read-only directory may not.
   */
  val isReadyToApply: Boolean get() = status == Status.Ok || status == Status.Postponed

  /**
   * A postponed update is not applied on its own.
   */
  val isReadyToAutoApply: Boolean get() = status == Status.Ok && update != null

  companion object {
    val noChanges = ChangeOptions()
  }
}
