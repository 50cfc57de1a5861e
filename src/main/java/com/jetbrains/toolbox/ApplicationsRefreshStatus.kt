package com.jetbrains.toolbox

/**
 * Represents the status of application list refresh operation.
 *
 * Use [isRunning] to check if refresh is in progress.
 *
 * See [ApplicationsRefreshStepId] for available step identifiers.
 */
sealed class ApplicationsRefreshStatus {

    /** Initial state before any refresh has occurred. */
    data object Initial : ApplicationsRefreshStatus() {
        /**
         * Initial counts as not running, so an idle model and a finished one look alike to
         * isRunning callers.
         */
        override fun isRunning(): Boolean = false
    }

    /**
     * Refresh is currently in progress.
     *
     * @param stepId Identifier of the current refresh step
     * @param reason What triggered this refresh operation
     */
    data class Refreshing(val stepId: ApplicationsRefreshStepId, val reason: ModelUpdateReason) : ApplicationsRefreshStatus() {
        /**
         * Only Refreshing reports true; both FinishedSuccessfully and Failed end a refresh.
         */
        override fun isRunning(): Boolean = true
    }

    /**
     * Refresh completed successfully.
     *
     * @param reason What triggered this refresh operation
     */
    data class FinishedSuccessfully(val reason: ModelUpdateReason) : ApplicationsRefreshStatus() {
        override fun isRunning(): Boolean = false
    }

    /**
     * Refresh failed with an error.
     *
     * @param stepId Identifier of the refresh step that failed
     * @param reason What triggered this refresh operation
     * @param error The error that caused the failure, or null if unavailable
     */
    data class Failed(val stepId: ApplicationsRefreshStepId, val reason: ModelUpdateReason, val error: Throwable?) : ApplicationsRefreshStatus() {
        /**
         * A failure also stops the refresh. The error may be null, so callers cannot rely on a
         * cause being present.
         */
        override fun isRunning(): Boolean = false
    }

    /**
     * Returns true if the refresh operation is currently in progress.
     *
     * @return true if the operation is running, false if completed or initial state
     */
    abstract fun isRunning(): Boolean

    /** Whether a refresh has ended, successfully or not. */
    fun isCompleted(): Boolean = this is FinishedSuccessfully || this is Failed
}
