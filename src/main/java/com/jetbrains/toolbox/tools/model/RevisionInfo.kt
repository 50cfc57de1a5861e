/*
 * Holds a branch name and commit hash, stored under snake_case serialized keys, and converts them
 * into the feed's own revision type.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.feed.RevisionInfo as FeedRevisionInfo
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RevisionInfo(@SerialName("branch_name") val branchName: String,
                        @SerialName("commit_hash") val commitHash: String) {
    fun toFeedType(): FeedRevisionInfo = FeedRevisionInfo(branchName, commitHash)

    object Factory
}
