/*
 * Resolves the remote URL on demand from the source's SSH clone URL, falling back to an empty
 * string; the base class gets an empty URL.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.datamodel.RepoProvider
import com.jetbrains.toolbox.datamodel.VcsInfo

class SpaceVcsInfo(
    private val account: SpaceAccount,
    private val repoUrl: String,
    provider: RepoProvider,
    private val source: SpaceProjectSource
) : VcsInfo("", provider) {
    override suspend fun getRemoteUrl(): String = source.getSshCloneUrl(account, repoUrl) ?: ""
}
