package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.common.serialization.DeprecatedInstantAsEpochSecondsSerializer
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Data class representing a failed update attempt for a tool.
 *
 * This class encapsulates information about an update that was attempted but failed,
 * including the build number, when to retry, and the reason for the failure.
 *
 * @property buildNumber The build number of the update that failed
 * @property shouldPostponeUntil The timestamp until which the app should wait before retry
 * @property reason The reason why the update failed
 */
@Serializable
data class FailedUpdate(
    @SerialName("build_number")
    val buildNumber: BuildNumber,
    @SerialName("should_postpone_until")
    @Serializable(with = DeprecatedInstantAsEpochSecondsSerializer::class)
    val shouldPostponeUntil: Instant?,
    val reason: Reason,

   ) {

    /**
     * Sealed interface representing different reasons for update failure.
     */
    @Serializable
    sealed interface Reason {
        /**
         * Provides a human-readable explanation of the failure reason.
         *
         * @return A LocalizableString with the failure description
         */
        val explanation: LocalizableString

        /**
         * Represents a failure during the update process.
         */
        @Serializable
        sealed interface Failed : Reason {
            /**
             * Failed because a specific application could not be launched.
             *
             * @property appName The name of the application
             */
            @Serializable
            data class FailedToLaunch(val appName: String) : Failed {
                /**
                 * The explanation is a getter with no backing field, so it is not serialized. Only
                 * appName is stored, and the text is rebuilt on each access. The "appName" key
                 * must match the {{appName}} placeholder.
                 */
                override val explanation: LocalizableString
                    get() = trl("Failed to launch {{appName}}", "appName" to appName)
            }

            /**
             * Failed because a specific application could not be installed.
             *
             * @property appName The name of the application
             */
            @Serializable
            data class FailedToInstall(val appName: String) : Failed {
                /**
                 * The "appName" key must match the {{appName}} placeholder in the template.
                 */
                override val explanation: LocalizableString
                    get() = trl("Failed to install {{appName}}", "appName" to appName)
            }

            /**
             * Failed to extract the downloaded package.
             */
            @Serializable
            data object FailedToExtractPackage : Failed {
                /**
                 * A data object has no fields, so it is serialized as its type tag alone.
                 */
                override val explanation: LocalizableString
                    get() = trl("Failed to extract package")
            }

            /**
             * Failed to create a temporary directory required for the update.
             *
             * @property error The error message describing the failure
             */
            @Serializable
            data class FailedToCreateTempDirectory(val error: String?) : Failed {
                /**
                 * A null error uses a separate message, so the text never shows an empty value
                 * after the colon. The choice is made each time the text is read; only the error
                 * itself is stored.
                 */
                override val explanation: LocalizableString
                    get() = error
                        ?.let { trl("Failed to create a temporary directory: {{error}}", "error" to it) }
                        ?: trl("Failed to create a temporary directory")
            }

            /**
             * Downloading from a server failed.
             *
             * @property url The URL where the error occurred
             * @property rawError The raw error message from the server
             */
            @Serializable
            data class ServerError(val url: String, val rawError: String) : Failed {
                /**
                 * The argument key must match the template's "{{reason}}" placeholder, not the
                 * property name rawError.
                 */
                override val explanation get() = trl(
                    "Downloading from {{url}} failed: {{reason}}",
                    "url" to url,
                    "reason" to rawError,
                )
            }

            /**
             * Verification of the update failed.
             */
            @Serializable
            data object VerificationFailed : Failed {
                override val explanation get() = trl("Verification failed")
            }

            /**
             * A custom error with additional details.
             *
             * @property rawError The raw error message
             */
            @Serializable
            data class Other(val rawError: String) : Failed {
                /**
                 * The raw text is shown as-is through notr rather than passed to trl, because
                 * free-form error text has no translation entry.
                 */
                override val explanation: LocalizableString
                    get() = rawError.notr()
            }

            /**
             * The installation directory could not be selected.
             */
            @Serializable
            data object CannotSelectInstallationDirectory : Failed {
                override val explanation get() = trl("Cannot select installation directory")
            }

            /**
             * Files could not be moved to the specified directory.
             *
             * @property directory The target directory where files should have been moved
             */
            @Serializable
            data class CannotMoveFiles(val directory: String) : Failed {
                /**
                 * The "directory" key must match the {{directory}} placeholder.
                 */
                override val explanation get() = trl("Cannot move files to {{directory}}", "directory" to directory)
            }

            /**
             * Files could not be removed from the specified path.
             *
             * @property path The path from which files could not be removed
             */
            @Serializable
            data class FailedToRemoveFiles(val path: String) : Failed {
                /**
                 * The "path" key must match the {{path}} placeholder.
                 */
                override val explanation get() = trl("Failed to remove files from {{path}}", "path" to path)
            }

            /**
             * The update was not installed because there is not enough space.
             *
             * @property required The number of bytes required for the update
             * @property available The number of bytes available on disk
             */
            @Serializable
            data class NotEnoughDiskSpace(val required: Long, val available: Long) : Failed {
                /**
                 * Only the raw byte counts are stored. They are turned into readable sizes each
                 * time the text is read, so the stored values stay numeric and can still be
                 * compared.
                 */
                override val explanation: LocalizableString
                    get() = trl(
                        "Not enough space for tool download, required {{required}}, available {{available}}",
                        "required" to humanFileSize(required, 2),
                        "available" to humanFileSize(available, 2),
                    )
            }
        }

        /**
         * The update was canceled by the user.
         */
        @Serializable
        data object Cancelled : Reason {
            /**
             * Cancelled implements Reason directly, not Failed, so code that checks for Failed
             * does not treat a user cancel as a failure.
             */
            override val explanation get() = trl("Canceled by user")
        }
    }
}
