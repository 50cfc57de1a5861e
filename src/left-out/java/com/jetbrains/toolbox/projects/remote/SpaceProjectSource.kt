/*
 * Fetches and decodes JSON data from a Space instance, and tells whether a list of Space accounts
 * has changed in the fields captured by ComparisonSpaceAccount. getSpaceData sends an authorized
 * request through a DownloadSession and decodes the response body with the given serializer. It
 * turns any exception into a logged warning and a null result. isChanged compares the two account
 * lists as sets of reduced snapshots.
 */
package com.jetbrains.toolbox.projects.remote

import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.DownloadSession
import kotlinx.serialization.KSerializer
import org.tinylog.kotlin.Logger

/**
 * Compares [SpaceAccount]s by organization name, organization logo, instance URL and expiry only.
 */
private data class ComparisonSpaceAccount private constructor(
    private val organizationName: String,
    private val organizationLogoUrl: DataUrl?,
    private val instanceUrl: String,
    private val isExpired: Boolean
) {
    constructor(spaceAccount: SpaceAccount) : this(
        spaceAccount.organizationName,
        spaceAccount.organizationLogo,
        spaceAccount.instanceUrl,
        spaceAccount.expired
    )

}

suspend fun <T> getSpaceData(
    url: String,
    session: DownloadSession,
    serializer: KSerializer<T>,
    authorization: String,
): T? {
    return try {
        val (result, data) = session.getAsync(url, -1L, null, authorization)
        if (result is DownloadResult.Failed) errorResult("Failed to fetch data by url:$url, ${result.error}")
        if (result is DownloadResult.NotConnected) errorResult("Could not connect to $url, ${result.error}")
        return jsonx.decodeFromString(serializer, data.decodeToString())
    } catch (t: Throwable) {
        // Any exception in the try block ends here, including one from decoding a malformed body,
        // so callers only ever see a value or null.
        Logger.warn("Failed to get data: $t")
        null
    }
}

fun isChanged(newAccounts: List<SpaceAccount>, previousAccounts: List<SpaceAccount>): Boolean {
    // A size difference alone counts as a change, so no snapshots are built in that case.
    return if (newAccounts.size != previousAccounts.size) true else {
        // Sets ignore order, so the lists [A, B] and [B, A] give false.
        val previous = previousAccounts.map { ComparisonSpaceAccount(it) }.toSet()
        val current = newAccounts.map { ComparisonSpaceAccount(it) }.toSet()
        previous != current
    }
}
