/*
 * Serializable record that pairs a branch name with a commit hash, read from the snake_case keys
 * branch_name and commit_hash.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.ex.serialization.InterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both fields use InterningStringSerializer instead of the default String serializer.
 */
@Serializable
data class RevisionInfo(
  @SerialName("branch_name")
  @Serializable(with = InterningStringSerializer::class)
  val branchName: String,
  @SerialName("commit_hash")
  @Serializable(with = InterningStringSerializer::class)
  val commitHash: String
)
