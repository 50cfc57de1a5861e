/*
 * Finds the repositories of one Space account's starred projects and turns each into a
 * DetectedProject that carries its SSH clone URI. scan wraps doScan. doScan fetches the starred
 * project list through getSpaceData, then calls getSshCloneUrl once per repository, which makes a
 * further request for that repository's URLs. Any exception thrown during the scan turns the whole
 * result into an empty list, unless the coroutine was cancelled.
 */
package com.jetbrains.toolbox.project.space

import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.common.extensions.toUriOrNull
import com.jetbrains.toolbox.manager.space.SpaceProject
import com.jetbrains.toolbox.manager.space.SpaceProjects
import com.jetbrains.toolbox.manager.space.SpaceRepoUrls
import com.jetbrains.toolbox.project.DetectedProject
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.SpaceFavoriteProjectSource
import com.jetbrains.toolbox.project.SpaceRepository
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

class SpaceFavoriteProjectScanner(
    private val spaceAccountProvider: SpaceAccountProvider
) {
    suspend fun scan(account: SpaceAccount): Collection<DetectedProject> {
        return try {
            doScan(account)
        } catch (e: Exception) {
            // ensureActive rethrows if the coroutine was cancelled, so cancellation propagates
            // instead of being logged and reported as an empty result.
            coroutineContext.ensureActive()
            Logger.error(
                e,
                "Couldn't obtain favorite Space repositories for account ${account.fullName} / ${account.domain}"
            )
            emptyList()
        }
    }


    /**
     * A relative path that is appended to account.instanceUrl; it requests only starred projects
     * and trims each project to its id, name and repos.
     */
    private val projectsUrl = "/api/http/projects?starred=true&\$fields=data(id,name,repos(id,name)),next,totalCount"
    private fun repoUrl(project: String, repository: String) = "/api/http/projects/$project/repositories/$repository/url"

    private suspend fun getSshCloneUrl(account: SpaceAccount, repoUrl: String): String? {
        // The token is looked up again for every repository, and the cast throws if it is not an
        // OAuthSecureToken; that exception reaches scan and empties the whole result.
        val authData = spaceAccountProvider.getToken(account.id) as OAuthSecureToken
        val spaceResponse = getSpaceData(repoUrl, SpaceRepoUrls.serializer(), authData.authorizationHeader)
            ?: return null
        return spaceResponse.sshUrl

    }

    private suspend fun doScan(account: SpaceAccount): List<DetectedProject> {
        val authData = spaceAccountProvider.getToken(account.id) as OAuthSecureToken
        // instanceUrl is concatenated directly with the path, so it must not end with a slash that
        // would double up.
        val projectFetchUrl = account.instanceUrl + projectsUrl
        val response = getSpaceData(projectFetchUrl, SpaceProjects.serializer(), authData.authorizationHeader) ?: return emptyList()
        val spaceProjects: List<SpaceProject>  = response.data ?: emptyList()
        val result: MutableList<DetectedProject> = mutableListOf()
        spaceProjects.forEach { project ->
            val detectedProjects =  project.repos.mapNotNull { repo ->
                val repoUrl = account.instanceUrl + repoUrl(project.id, repo.name)
                // A repository is skipped when its request fails, its sshUrl is null, or
                // toUriOrNull cannot parse it; the other repositories are still processed.
                val sshUrl = getSshCloneUrl(account, repoUrl)?.toUriOrNull() ?: return@mapNotNull null
                DetectedProject(
                    SpaceRepository(
                        name = repo.name,
                        iconSet = IconSet.EMPTY,
                        cloneUrl = sshUrl,
                        projectName = project.name,
                        instance = account.domain
                    ),
                    source = setOf(SpaceFavoriteProjectSource(account.id, account.instanceUrl))
                )
            }
            result.addAll(detectedProjects)
        }
        return result
    }
}
