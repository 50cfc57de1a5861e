/*
 * Handles feedjet links given to the toolbox. canHandle accepts a URI only when its host and path
 * match and the active JetBrains account is internal; otherwise it shows a snackbar warning.
 * handle needs exactly one unexpired Google account, and if there is none it starts a login that
 * runs handle again. With an account, it fetches the builds named by the URI's url query parameter
 * and shows fetch or parse failures as snackbars. It then looks for an installed tool on the same
 * branch, and hands the result to the UI by replacing a normal modal state with a feedjet prompt.
 */
package com.jetbrains.toolbox.feedjet

import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.accounts.GoogleAccountProvider
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.feed.FeedBuildFetcher
import com.jetbrains.toolbox.feed.FeedFetchException
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.model.InstalledTool
import org.tinylog.kotlin.Logger
import java.net.URI

class FeedjetManager(
    private val feedBuildFetcher: FeedBuildFetcher,
    private val snackbarManager: SnackbarManager,
    private val uiGlobalState: UIGlobalState,
    private val i18n: I18n,
    private val jetBrainsAccountProvider: JetBrainsAccountProvider,
    private val googleAccountProvider: GoogleAccountProvider,
    private val toolManager: ToolManager
) : ProtocolHandler {

    override suspend fun canHandle(uri: URI): Boolean {
        // startsWith also matches longer paths such as "/feedjetfoo", and any other host returns
        // false without a snackbar.
        if (uri.host == "toolbox" && uri.path.startsWith("/feedjet")) {
            val activeAccount = jetBrainsAccountProvider.activeAccount.value
            // A null active account counts as not internal, so a logged-out user gets the warning
            // snackbar.
            if (activeAccount?.isInternal == true) {
                return true
            } else {
                Logger.warn("Feedjet is available only for internal JetBrains users")

                snackbarManager.showSnackbar(snackbarManager.feedjetError(i18n.tr("This feature is available only for internal JetBrains users. Please log in to JetBrains account")))
            }
        }
        return false
    }

    override val impliesUiMode = true

    override suspend fun handle(uri: URI) {
        // singleOrNull gives null both when there are no Google accounts and when there are
        // several, so either case starts a new login.
        val googleAccount = googleAccountProvider.accounts.value.singleOrNull()

        if (googleAccount == null || googleAccount.expired) {
            Logger.info("No Google account found for feedjet. Going to request one")

            // The callback calls handle again with the same URI, so the account check runs once
            // more after login.
            googleAccountProvider.initiateLogin {
                Logger.info("Account was provided. Repeating feedjet discovery")
                handle(uri)
            }
        } else {
            // If the URI has no url query parameter, nothing happens and no snackbar is shown.
            uri.parseQuery()["url"]?.let { url ->
                Logger.info("Processing feedjet from url $url")

                // Each failure branch below ends with return, which leaves handle itself because
                // let is inline, so the UI state is never changed on error.
                val links = try {
                    feedBuildFetcher.fetchFeedjetBuilds(url)
                } catch (exception: FeedFetchException) {
                    Logger.warn(exception, "Unable to fetch feed from $url")

                    when (exception) {
                        is FeedFetchException.EmptyBody -> snackbarManager.showSnackbar(snackbarManager.feedjetError(i18n.tr("Response body is null for {{url}}", "url" to url)))
                        is FeedFetchException.WrongItemCount -> snackbarManager.showSnackbar(snackbarManager.feedjetError(i18n.tr("Wrong feedjet file format, got {{count}} feed items", "count" to exception.count.toString())))
                        is FeedFetchException.HttpError -> {
                            if (exception.httpMessage != "Failed to authenticate with proxy") {
                                snackbarManager.showSnackbar(
                                    snackbarManager.feedjetError(
                                        i18n.tr(
                                            "Cannot download package description: {{errorMessage}}",
                                            "errorMessage" to exception.httpMessage
                                        )
                                    )
                                )
                            } else {
                                snackbarManager.showSnackbar(
                                    snackbarManager.feedjetError(
                                        i18n.tr(
                                            "Unable to download feed from {{url}}: {{errorMessage}}",
                                            "url" to url,
                                            "errorMessage" to exception.httpMessage
                                        )
                                    )
                                )
                            }
                        }
                    }

                    return
                } catch (exception: Exception) {
                    Logger.warn(exception, "Unable to parse feed from $url")

                    snackbarManager.showSnackbar(snackbarManager.feedjetError(i18n.tr("Cannot read package description")))
                    return
                }

                val toolBuild = links.localBuild
                Logger.info("Asking user permission to install ${toolBuild.tool.name} ${toolBuild.version.name}")
                
                val newBranch = toolBuild.build.revisionInfo?.branchName
                // A match needs the same toolId, a tool that is an InstalledTool, and an equal
                // branch name. A null new branch matches an installed tool whose revisionInfo or
                // branchName is null. The entry key is passed on as the channel to update.
                val existingChannel = toolManager.model.value.entries.firstOrNull { (_, channel) ->
                    val tool = channel.tool
                    tool.toolId == toolBuild.tool.toolId &&
                            tool is InstalledTool &&
                            tool.revisionInfo?.branchName == newBranch
                }

                val isUpdate = existingChannel != null
                Logger.info(
                    if (isUpdate) {
                        "Proposing update for ${toolBuild.tool.toolId} (branch: $newBranch) in channel ${existingChannel?.key}"
                    } else {
                        "Proposing install for ${toolBuild.tool.toolId} (branch: $newBranch)"
                    }
                )

                // The prompt replaces only the Normal state. If another modal is already open, the
                // state stays as it is and this request is dropped silently.
                uiGlobalState.updateState {
                    // A null channel key tells the prompt to install; a non-null key means an
                    // update of that channel.
                    if (it is UIModalState.Normal) UIModalState.FeedjetItem(
                        toolBuild,
                        links,
                        existingChannel?.key
                    ) else it
                }
            }
        }
    }
}
