package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

/**
 * Steps the feed asks to run after an install or before an uninstall.
 */
@Serializable
data class AdditionalInstallAction(val steps: List<AdditionalInstallStep> = emptyList())

// The parts of a step are the ones the data model declares.
typealias Progress = com.jetbrains.toolbox.datamodel.AdditionalInstallStep.Progress
typealias Command = com.jetbrains.toolbox.datamodel.AdditionalInstallStep.Command
typealias IntelliJOptions = com.jetbrains.toolbox.datamodel.AdditionalInstallStep.IntelliJOptions
