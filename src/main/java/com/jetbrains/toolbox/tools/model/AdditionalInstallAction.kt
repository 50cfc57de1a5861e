package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

/**
 * Custom product setup steps
 * @property steps: List of steps to do after the extraction of the compressed file
 */
@Serializable
data class AdditionalInstallAction(
    val steps: List<AdditionalInstallStep> = emptyList(),
) {
    /**
     * Steps are converted one by one in their original order; an empty list gives a feed action
     * with no steps.
     */
    fun toFeedType(): com.jetbrains.toolbox.feed.AdditionalInstallAction =
        com.jetbrains.toolbox.feed.AdditionalInstallAction(steps.map { it.toFeedType() })

    object Factory
}
