/*
 * Defines tool-related environment errors, each carrying a plain English message and a localizable
 * counterpart. Each localizable counterpart is built with trl from a template whose {{name}}
 * placeholders are paired with values. Because the class is sealed, these three subclasses are the
 * only ToolError cases, so a when over them can be exhaustive.
 */
package com.jetbrains.toolbox.gateway.error

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId

sealed class ToolError(): EnvironmentError() {
    data class ToolNotFoundInFeed(
        val toolId: ToolId,
        val latestBuildNumber: BuildNumber,
    ): ToolError() {
        /**
         * Joins the tool id value and the build number value with a hyphen, so tool T and build B
         * read as Build T-B.
         */
        override val message: String = "Build ${toolId.value}-${latestBuildNumber.value} is no longer available for installation. If possible, try updating to a more recent version"
        /**
         * The keys tool and build correspond to the {{tool}} and {{build}} placeholders in the
         * template text.
         */
        override val localized: LocalizableString = trl("Build {{tool}}-{{build}} is no longer available for installation. If possible, try updating to a more recent version",
            "tool" to toolId.value,
            "build" to latestBuildNumber.value
        )
    }

    data class RestartFailed(
        val toolName: String,
    ): ToolError() {
        override val message: String = "$toolName failed to restart. Please try again or restart the tool manually."
        override val localized: LocalizableString = trl(
            "{{toolName}} failed to restart. Please try again or restart the tool manually.",
            "toolName" to toolName
        )
    }

    data class CompatibleClientNotFound(
        val tool: ToolId,
        val buildNumber: BuildNumber,
    ): ToolError() {
        override val message: String = "No compatible client found for $tool-$buildNumber"
        override val localized: LocalizableString = trl("No compatible client found for {{tool}}-{{build}}", "tool" to tool.value, "build" to buildNumber.value)
    }
}
