package com.jetbrains.toolbox.licensing.jba

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.jba.JetBrainsAccountConfig
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.licensing.LicenseInfoProviderComponentImpl
import com.jetbrains.toolbox.licensing.LicenseSource
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.tools.model.licensing.JBAFallbackLicenseInfo
import com.jetbrains.toolbox.tools.model.licensing.JBALicenseInfo
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import okhttp3.Request
import org.tinylog.kotlin.Logger
import kotlin.time.Duration.Companion.hours

/** Licences are fetched again at most once an hour, unless the user asks or logs in. */
internal val COOLDOWN_DURATION = 1.hours

/** The licences of the signed-in JetBrains Account, fetched on every applications refresh. */
class JBALicenseInfoProvider(
    jbaLicenseDownloader: JBALicenseInfoDownloader,
    jetBrainsAccountProvider: JetBrainsAccountProvider,
    applicationsRefresher: ApplicationsRefresher,
    internal val clock: Clock,
    coroutineScope: CoroutineScope,
) : LicenseInfoProviderComponentImpl(LicenseSource("jba")) {
    internal val jbaLicenseInfoDownloader = jbaLicenseDownloader
    internal val accountProvider = jetBrainsAccountProvider
    internal val mutex = Mutex()
    internal var refreshAfter: Instant = Instant.DISTANT_PAST

    init {
        coroutineScope.launch {
            applicationsRefresher.status.filterIsInstance<ApplicationsRefreshStatus.Refreshing>().collect { handleRefreshingStatus(it) }
        }
    }
}

/** The licences of an account as the account server lists them. */
@Serializable
internal data class JBALicenseAssets(val assets: List<JBALicenseInfo> = emptyList())

/** A licence and, when it has fallback dates, the perpetual fallback licence it grants. */
internal fun JBALicenseInfo.toLicenseInfos(): List<LicenseInfo> = listOfNotNull(
    this,
    fallbackDates.takeIf { it.isNotEmpty() }?.let { JBAFallbackLicenseInfo(name, active, licenseId, salesCode, it) },
)

/** GET <account server>/api/licenses with the account's authorization, which the account interceptor adds. */
class JBALicenseInfoDownloader(
    // The full download manager: only it carries the account interceptors that add the authorization.
    private val downloadManager: DownloadManager,
    private val jbaConfig: JetBrainsAccountConfig,
) {
    internal suspend fun download(): JBALicenseAssets? = try {
        val request = Request.Builder().url("${jbaConfig.jbaBaseUrl}/api/licenses")
            .header("X-Toolbox-Authorization-Required", "true").build()
        withContext(Dispatchers.IO) {
            downloadManager.execute(request).use { response ->
                if (!response.isSuccessful) {
                    Logger.warn("Licences could not be fetched: ${response.code}")
                    null
                } else jsonx.decodeFromString(JBALicenseAssets.serializer(), response.body?.string().orEmpty())
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Logger.warn(e, "Licences could not be fetched")
        null
    }
}
