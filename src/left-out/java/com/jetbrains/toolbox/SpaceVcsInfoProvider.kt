/*
 * Builds VcsInfo entries for project VCS URLs. URLs that match a known project's full path reuse
 * that project's first repo provider. Only when none match does each URL get a Space provider
 * built from its URI's domain, and URLs with no usable domain are dropped.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RepoProvider
import com.jetbrains.toolbox.datamodel.RepoType
import com.jetbrains.toolbox.datamodel.SpaceService
import com.jetbrains.toolbox.datamodel.VcsInfo
import org.tinylog.kotlin.Logger
import java.net.URI

private val SPACE_CLOUD = ""

class SpaceVcsInfoProvider(private val spaceService: SpaceService) {


    fun provideInfosIfExist(
        spaceProjects: List<Project>,
        projectVcsUrls: List<String>
    ): List<VcsInfo> {
        // Keys by full path so each URL lookup is a map hit; on duplicate paths the last project
        // wins.
        val spaceSshUris = spaceProjects.associateBy({ it.fullPath }, { it })

        // A matched project with no vcsInfo entries still yields a VcsInfo, with a null repo
        // provider.
        val vcsInfoFromSpace = projectVcsUrls.mapNotNull { url ->
            spaceSshUris[url]?.let { VcsInfo(url, it.vcsInfo.firstOrNull()?.repoProvider) }
        }

        // The two paths are never mixed: a single match suppresses the domain fallback for every
        // other URL.
        if (vcsInfoFromSpace.isNotEmpty()) return vcsInfoFromSpace
        return projectVcsUrls.mapNotNull { getOrRetrieve(it) }
    }

    private fun getOrRetrieve(
        cloneUrl: String,
    ): VcsInfo? {
        val cloneURI = cloneUrl.toURI()
        // When toURI gives null, the domain is null too and the URL is skipped.
        val domain = cloneURI?.getDomain()

        return domain?.let { VcsInfo(cloneUrl, RepoProvider(RepoType.Space, it)) }
    }

    private fun URI.getDomain(): String? =
        when (host) {
            // A URI without a host is logged and dropped.
            null -> {
                Logger.warn("$this")
                null
            }
            "" -> path.split("").first { it.isNotEmpty() } + ""
            else -> {
                val hostDomain = host.substringAfter("")
                // We expect the URL to be one of the Space service instances
                spaceService.serviceInstances.value.map { it.domain }.find { it == hostDomain }
            }
        }
}
