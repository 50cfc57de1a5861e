package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The install and uninstall lists have no defaults, so decoding fails when their keys are absent,
 * while a missing wizard_arguments key becomes an empty list.
 */
@Serializable
data class ReSharperData(
    @SerialName("first_install_arguments")
    val firstInstallArgs: List<String>,
    @SerialName("subsequent_install_arguments")
    val subsequentInstallArgs: List<String>,
    @SerialName("uninstall_arguments")
    val uninstallArgs: List<String>,
    @SerialName("wizard_arguments")
    val wizardArgs: List<String> = emptyList()
) {
    object Factory

    fun toFeedType(): com.jetbrains.toolbox.feed.ReSharperData {
        return com.jetbrains.toolbox.feed.ReSharperData(
            firstInstallArgs = firstInstallArgs,
            subsequentInstallArgs = subsequentInstallArgs,
            uninstallArgs = uninstallArgs,
            wizardArgs = wizardArgs,
        )
    }
}
