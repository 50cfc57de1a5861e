package com.jetbrains.toolbox

/** Why the tool lists are refreshed; a user's request carries where it came from (a menu item, a test). */
sealed class ModelUpdateReason {
    data class USER_REQUEST(val source: String?) : ModelUpdateReason()
    data object LOGGED_IN : ModelUpdateReason()
    data object CONFIG_CHANGED : ModelUpdateReason()
    data object WINDOW_SHOWN : ModelUpdateReason()
    data object SCHEDULED_UPDATE : ModelUpdateReason()
    data object LOCAL_FEED_UPDATED : ModelUpdateReason()
    data object REMOTE_FEED_UPDATED : ModelUpdateReason()
    data object CHANNEL_SETTINGS_UPDATED : ModelUpdateReason()
}

/** The refresh steps, in the order they run: what the organisation allows first, then the tool feed, then plugins. */
enum class ApplicationsRefreshStepId(val id: String) {
    FEATURE_FLAGS("feature-flags"),
    ENTERPRISE("enterprise"),
    NON_ENTERPRISE_VSCODE("non-enterprise-vscode"),
    FEED("feed"),
    MARKETPLACE_PLUGINS("marketplace-plugins"),
}

/** One step of a refresh of the tool lists; steps sort by [refreshStepId]. */
interface ApplicationsRefreshStep : Comparable<ApplicationsRefreshStep> {
    val refreshStepId: ApplicationsRefreshStepId

    suspend fun executeRefreshStep(reason: ModelUpdateReason): Result<Unit>

    override fun compareTo(other: ApplicationsRefreshStep): Int = refreshStepId.compareTo(other.refreshStepId)
}

/** Runs the program's registered hooks and ends the process. */
interface ExitTrigger {
    fun beforeExit(block: suspend () -> Unit)

    fun unregisterBeforeExitCallback(callback: suspend () -> Unit)

    suspend fun exit(reason: String): Nothing

    /** Starts [exit] without waiting for it, for callers that cannot suspend. */
    fun triggerExit(reason: String)
}

/** Short messages shown to the user in the program's notification area. */
interface Notifications {
    suspend fun showInfoMessage(message: String)

    suspend fun showErrorMessage(message: String)
}

interface FileUtils {
    /** A new empty directory under the program's temporary directory. */
    fun createTempDirectory(prefix: String): java.nio.file.Path

    /** Deletes [path] (recursively) in the background; the result says whether everything went. */
    fun asyncDelete(path: java.nio.file.Path): kotlinx.coroutines.Deferred<Boolean>
}
