/*
 * Defines the closed set of deploy failures for an environment, each pairing a plain English
 * message with a translatable counterpart built by trl. Where a case takes arguments, they fill
 * the message and, for some cases, named placeholders such as target, javaVersion or reason in the
 * translated text. Several cases also supply a description list of text, bullet points and
 * optional actions for display. Because the hierarchy is sealed, a when over DeployError can be
 * exhaustive.
 */
package com.jetbrains.toolbox.gateway.error

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.generateReportIssueUrl
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlin.time.Duration

sealed class DeployError : EnvironmentError() {
    class UploadError : DeployError() {
        override val message = "Can't upload Toolbox Agent"
        override val localized = trl(message)
    }

    /**
     * The detailed text defaults to a generic download message and can be replaced per call, while
     * message and localized stay fixed.
     */
    class DownloadError(override val detailed: LocalizableString = trl("Can't download Toolbox Agent")) : DeployError() {
        override val message = "Failed to download Toolbox Agent on the remote host"
        override val localized = trl(message)
    }

    class NoDiskSpace : DeployError() {
        override val message = "Not enough free disk space to download Toolbox Agent"
        override val localized = trl(message)
    }

    /**
     * target is used in both the English message and the "target" placeholder, so both texts name
     * the same thing; cause is carried through the overridden property.
     */
    class LaunchError(target: String, override val cause: Throwable? = null) : DeployError() {
        override val message = "Can't launch $target"
        override val localized = trl("Can't launch {{target}}", "target" to target)
    }

    class SelfCheckError : DeployError() {
        override val message = "Toolbox Agent failed self-check after downloading"
        override val localized = trl(message)
    }


    class JavaIsMissingError(javaVersion: String) : DeployError() {
        override val message = "Java is missing, expected java $javaVersion to be found on host machine"
        override val localized = trl("Java is missing, expected java {{javaVersion}} to be found on host machine", "javaVersion" to javaVersion)
    }

    class UnsupportedOSError : DeployError() {
        override val message = "Unsupported OS"
        override val localized = trl(message)
    }

    class TarMissing : DeployError() {
        override val message = "'tar' command is missing"
        override val localized = trl(message)
    }

    class UntarError : DeployError() {
        override val message = "Failed to extract distribution archive"
        override val localized = trl(message)
    }

    class DeployTimeout(timeout: Duration) : DeployError() {
        /**
         * inWholeSeconds truncates, so a 90.7 second timeout reads "90 seconds"; localized
         * translates the already-filled string rather than using a placeholder.
         */
        override val message = "Deploy process didn't finish in ${timeout.inWholeSeconds} seconds"
        override val localized = trl(message)
    }

    /**
     * @param killToolboxAction Need to specify non-null action if the host can actually provide killing the running Toolbox at all.
     */
    class ToolboxAppRunning(killToolboxAction: (suspend () -> Boolean)?) : DeployError() {
        override val message = "Toolbox App is running on remote environment"
        override val localized = trl(message)
        /**
         * The explanatory text is always present; listOfNotNull appends the "Kill Toolbox App"
         * action only when killToolboxAction is non-null, otherwise the list has one entry.
         */
        override val description: List<DescriptionTree> =
            listOf(DescriptionTree.Text(trl("In current version, the Toolbox Agent can't be run alongside the Toolbox App. In order to start using the environment as a " +
                "remote one, the user should quit the Toolbox App"))) + listOfNotNull(killToolboxAction?.let {
                DescriptionTree.Action(trl("Kill Toolbox App")) {
                    // runBlocking on Dispatchers.IO lets the non-suspending action callback run
                    // the suspend kill function, blocking the calling thread until it returns.
                    runBlocking(Dispatchers.IO) { it() }
                }
            })
    }

    class MalformedCliResponse(killToolboxAction: (suspend () -> Boolean)?) : DeployError() {
        override val message = "The running instance of Toolbox sends malformed response"
        override val localized = trl(message)
        override val description: List<DescriptionTree> = listOf(
            DescriptionTree.Text(trl("There's a running instance of Toolbox App or Toolbox Agent on remote environment. However, it's either not compatible " +
                "with the current version or corrupted.")),
            DescriptionTree.Text(trl("The problem can be resolved by killing the Toolbox application on remote side.")),
        ) + listOfNotNull(killToolboxAction?.let {
            // Same optional-action pattern as ToolboxAppRunning, following two fixed text entries.
            DescriptionTree.Action(trl("Kill Toolbox process")) { runBlocking(Dispatchers.IO) { it() } }
        })

    }

    class PowershellCoreNotSupported : DeployError() {
        override val message = "Unsupported login shell"
        override val localized = trl(message)
        /**
         * The supported shell names are wrapped in notr, so they appear verbatim rather than being
         * translated.
         */
        override val description: List<DescriptionTree> = listOf(DescriptionTree.Text(trl("The default SSH login shell on remote machine is Powershell Core. Unfortunately, this " +
            "shell is currently not supported. Currently supported Windows shells are:")), DescriptionTree.Bulletpoints(listOf(notr("cmd"), notr("PowerShell Desktop"))))

    }

    class SshDeployFailed(reason: String? = null) : DeployError() {
        /**
         * A null reason gives the generic text; otherwise the reason is appended, e.g. "timeout"
         * gives "Failed to deploy Toolbox Agent to remote machine: timeout".
         */
        override val message = reason?.let { "Failed to deploy Toolbox Agent to remote machine: $reason" }
            ?: "Failed to deploy Toolbox Agent to remote machine due to unknown error"

        /**
         * "$it" turns the reason into the string value for the reason placeholder.
         */
        override val localized = reason?.let { trl("Failed to deploy Toolbox Agent to remote machine: {{reason}}", "reason" to "$it") }
            ?: trl("Failed to deploy Toolbox Agent to remote machine due to unknown error")

        /**
         * Any non-null reason yields an empty description; only the unknown-cause case gets
         * troubleshooting steps, including a report link from generateReportIssueUrl.
         */
        override val description: List<DescriptionTree> = reason?.let {
            listOf<DescriptionTree>()
        } ?: listOf(
            DescriptionTree.Text(trl("Toolbox App was unable to detect the reason for the failure. Try the following steps:")),
            DescriptionTree.Bulletpoints(
                listOf(
                    trl("Ensure that the remote machine meets all minimum requirements"),
                    trl("Check if the connection can be established via the command line using the SSH command"),
                    trl("If the problem persists, please report the issue in [url]{{youTrackUrl}}|YouTrack[/url]", "youTrackUrl" to generateReportIssueUrl())
                )
            )
        )
    }
}
