/*
 * Indexes a project that lives on the local file system, sending its contents through an Embark
 * indexing client that talks to the AI gateway with a JetBrains AI token. index checks the project
 * first, then calls resolveJBAIToken, which picks the active internal JetBrains account and a
 * matching AI license. The token comes from stored credentials, or from a fresh login that is then
 * stored. If any of these steps fails, the user gets a notification and index returns without
 * indexing. Git repositories are indexed at their head commit, and other folders at a generated
 * temporary revision. Cancellation stops the client and shows a warning.
 */
package com.jetbrains.toolbox.embark

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.ktor.GrazieKtorHTTPClient
import ai.grazie.code.indexing.ce.impl.EmbGitProvidersImpl
import ai.grazie.code.indexing.ce.impl.EmbWorkspaceProviderImpl
import ai.grazie.code.indexing.client.EmbarkIndexingClient
import ai.grazie.code.indexing.client.config.EmbarkDefaultIndexingClientConfig
import ai.grazie.code.indexing.model.index.OptimizationMode
import ai.grazie.code.indexing.vcs.log.GitLogUtils
import ai.grazie.model.auth.GrazieAgent
import ai.grazie.model.auth.v5.AuthData
import com.jetbrains.app.keychain.LookupResult
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.JBAIAccount
import com.jetbrains.toolbox.accounts.JBAIAccountProvider
import com.jetbrains.toolbox.accounts.JBAIToken
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.getVersionNumber
import com.jetbrains.toolbox.licensing.LicenseInfoProvider
import com.jetbrains.toolbox.licensing.filterIsInstance
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.licensing.JBALicenseInfo
import com.jetbrains.toolbox.tools.model.licensing.ProductIdBySalesCode
import com.jetbrains.toolbox.tools.model.licensing.validAt
import fleet.kernel.useEntity
import java.util.concurrent.CancellationException
import kotlinx.datetime.Clock
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

/**
 * Gets projects, accounts, licenses and settings through its constructor and keeps no state of its
 * own between index calls.
 */
class EmbArkProjectIndexer(
    private val projectManager: ProjectManager,
    private val notifications: EmbArkNotifications,
    private val accountManager: AccountManager,
    private val licensing: LicenseInfoProvider,
    jbAiAuth: AuthManager<JBAIAccount, in JBAIToken>,
    private val jbAiProvider: JBAIAccountProvider,
    private val settingsManager: SettingsManager,
) : ProjectIndexer {
    /**
     * The parameter is in-projected, so values read from it would lose their JBAIToken type; the
     * unchecked cast restores that type so that lookup results expose header.
     */
    @Suppress("UNCHECKED_CAST")
    private val jbAiAuth = jbAiAuth as AuthManager<JBAIAccount, JBAIToken>

    override suspend fun index(projectUUID: String) {
        val projectId = ProjectId(projectUUID)
        // The safe cast gives null for projects that are not FileSystemProject, so those take the
        // same skip path as missing ones.
        val project = projectManager.state.value[projectId] as? FileSystemProject
        if (!projectManager.checkExists(projectId) || project == null) {
            Logger.error("Project $projectId not found on local file system, skipping indexing")
            return
        }

        // A null token means resolveJBAIToken has already logged and notified, so this returns
        // silently.
        val jbAiToken = resolveJBAIToken() ?: return

        // Unlike the checks above, a missing indexing entity throws IllegalStateException instead
        // of returning.
        val indexingEntity = checkNotNull(IndexingEntity.findByProjectId(projectId)) {
            "Indexing entity for $projectId not found"
        }

        // The gateway URL is read from settings once per call, so a settings change only applies
        // to later index calls.
        val jbAIAPIGWClient = SuspendableAPIGatewayClient(
            url = settingsManager.settings.value.internal.aiGatewayUrl,
            delegate = SuspendableHTTPClient.WithV5(
                ktorDelegate = GrazieKtorHTTPClient.Client.Default,
                authData = AuthData(
                    token = jbAiToken,
                    agent = GrazieAgent(name = "JetBrains Station", version = Build.buildNumber.getVersionNumber())
                ),
            )
        )

        indexingEntity.useEntity {
            val embarkIndexingClient = EmbarkIndexingClient(
                jbAIAPIGWClient,
                EmbarkDefaultIndexingClientConfig(),
                optimizationMode = OptimizationMode.MEMORY_EFFECTIVE,
            )

            // The block's receiver and its entity argument are passed to the listener along with
            // the project's id and display name.
            val indexingProgressListener = IndexingProgressListenerImpl(
                this,
                notifications,
                it,
                projectId,
                project.name
            )

            val gitProvidersToolbox = EmbGitProvidersImpl()
            val projectPath = project.directory.toNioPath()
            // This check decides between indexDirectory and indexProject below.
            val isGit = GitLogUtils.isGitRepo(gitProvidersToolbox, projectPath)
            val workspaceProvider = EmbWorkspaceProviderImpl.create(projectPath)

            try {
                if (!isGit) {
                    // A folder with no git history has no commit to use, so a fresh temporary
                    // revision labels this run.
                    val tempRevision = EmbarkIndexingClient.generateTempRevision()
                    Logger.info("Indexing non-git project at $projectPath, revision: $tempRevision")

                    embarkIndexingClient.indexDirectory(
                        path = projectPath,
                        revision = tempRevision,
                        workspaceProvider = workspaceProvider,
                        gitProviders = gitProvidersToolbox,
                        progressListener = indexingProgressListener,
                    )
                } else {
                    val headRevision = EmbarkIndexingClient.headCommitRevision(projectPath, gitProvidersToolbox)
                    // When the repository yields no head commit, the revision falls back to a
                    // temporary one, as in the non-git branch.
                    val revision = headRevision ?: EmbarkIndexingClient.generateTempRevision()

                    Logger.info("Indexing git project at $projectPath, revision: $revision")

                    embarkIndexingClient.indexProject(
                        projectPath = projectPath,
                        revision = revision,
                        workspaceProvider = workspaceProvider,
                        gitProviders = gitProvidersToolbox,
                        progressListener = indexingProgressListener
                    )
                }

                // ensureActive throws CancellationException if the job was cancelled while
                // indexing, so the catch below runs and no success message is logged.
                ensureActive()
                Logger.info("Indexed project $projectId")
            } catch (e: CancellationException) {
                Logger.info("Cancelled indexing of project $projectId")
                // NonCancellable lets the suspending cleanup and notification run even though the
                // surrounding coroutine is already cancelled.
                withContext(NonCancellable) {
                    embarkIndexingClient.cancelIndexing()
                    notifications.showWarningNotification("Cancelled indexing of project ${project.name}")
                }
            }
        }
    }

    /**
     * Returns a bare token string, or null after logging and showing an error notification for the
     * step that failed.
     */
    private suspend fun resolveJBAIToken(): String? {
        // Only an active account whose isInternal flag is set is accepted, and any other account
        // counts as none.
        val account = accountManager.jba.activeAccount.value?.takeIf { it.isInternal }
        if (account == null) {
            Logger.warn("No JetBrains account resolved")
            notifications.showErrorNotification("No JetBrains account resolved")
            return null
        }

        val codes = listOf(
            ProductIdBySalesCode("AIPU"),
            ProductIdBySalesCode("AIP"),
            ProductIdBySalesCode("AIF")
        )

        val now = Clock.System.now()
        // Licenses are narrowed to JBA licenses with one of the listed sales codes, best picks one
        // for the current time, and that one must also be valid now.
        val licenseInfo = licensing.licenseCollection.value
            .filterIsInstance<JBALicenseInfo>()
            .filter { codes.contains(it.salesCode) }
            .best(now)
            ?.takeIf { it.validAt(now) }

        if (licenseInfo == null) {
            Logger.warn("No suitable JetBrains AI license resolved")
            notifications.showErrorNotification("No suitable JetBrains AI license resolved")
            return null
        }
        Logger.info("Resolved license id: ${licenseInfo.licenseId}")

        val aiAccount = JBAIAccount(account, licenseInfo.licenseId)
        // Stored credentials hold a full header, so the prefix is stripped; for example "Bearer
        // abc" becomes "abc", and a header without the prefix stays unchanged.
        val credentials = when (val lookup = jbAiAuth.get(aiAccount)) {
            is LookupResult.Found -> lookup.value.header.removePrefix("Bearer ")
            else -> {
                // With no stored credentials, a login is tried and its token is stored under the
                // account id, so the next call takes the Found branch.
                val loginResult = jbAiProvider.login(aiAccount)
                if (loginResult is LookupResult.Found) {
                    jbAiAuth.store(aiAccount.id, loginResult.value)
                    loginResult.value.token
                } else {
                    Logger.warn("Can't perform login to JetBrains AI")
                    notifications.showErrorNotification("Can't perform login to JetBrains AI")
                    return null
                }
            }
        }
        return credentials
    }
}
