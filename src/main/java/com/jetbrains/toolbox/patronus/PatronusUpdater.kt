/*
 * Polls the Patronus API of the signed-in Space instance and mirrors the answers into the Patronus
 * entities. A loop started at construction replaces the robot list every five minutes. It retries
 * after ten seconds when no account is authorized or a request fails. loadRobot is called on
 * demand and rebuilds the checks, attempts and failed tests of one robot. Both paths go through
 * fetch, which reads the auth state from PatronusStateEntity, so nothing is requested until that
 * state is Authorized.
 */
package com.jetbrains.toolbox.patronus

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.patronus.entity.PatronusRobotCheckAttemptEntity
import com.jetbrains.toolbox.patronus.entity.PatronusRobotCheckAttemptEntityStatus
import com.jetbrains.toolbox.patronus.entity.PatronusRobotCheckAttemptFailedTestEntity
import com.jetbrains.toolbox.patronus.entity.PatronusRobotCheckEntity
import com.jetbrains.toolbox.patronus.entity.PatronusRobotEntity
import com.jetbrains.toolbox.patronus.entity.PatronusStateEntity
import fleet.kernel.change
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/**
 * Fetches the robots of the signed-in Space account from its instance, and the checks of one robot when its screen
 * is opened, into the Patronus entities.
 */
class PatronusUpdater(
    private val httpClient: HttpClient,
    private val accountManager: AccountManager,
    scope: CoroutineScope,
) {
    /**
     * Unknown keys in the server's JSON are skipped, so added fields do not break decoding. Fields
     * the server leaves out take the defaults declared in the DTOs.
     */
    private val json = Json { ignoreUnknownKeys = true }

    init {
        scope.launch {
            while (isActive) {
                // A thrown error is logged and counts like false, so the loop keeps running and
                // retries soon.
                val refreshed = runCatching { updateRobots() }
                    .onFailure { Logger.warn(it) { "Cannot refresh Patronus robots" } }
                    .getOrDefault(false)
                // Example: a successful refresh waits 5 minutes, while no account or an error
                // waits 10 seconds.
                delay(if (refreshed) 5.minutes else 10.seconds)
            }
        }
    }

    /** Replaces the robot list; false when no account is signed in. */
    suspend fun updateRobots(): Boolean {
        val robots = fetch<List<RobotDto>>("robots") ?: return false
        change {
            val ids = robots.map { it.id }.toSet()
            // Robots the server no longer lists are deleted in the same change that upserts the
            // rest.
            PatronusRobotEntity.all().filter { it.id !in ids }.forEach { delete(it) }
            robots.forEach {
                PatronusRobotEntity.upsert(it.id, it.name, it.repository, it.sourceBranch, it.targetBranch,
                                           it.startedAt, it.finishedAt, it.status, it.url)
            }
        }
        return true
    }

    /** Loads the checks, attempts and failed tests of one robot. */
    suspend fun loadRobot(robotId: String) {
        val checks = fetch<List<CheckDto>>("robots/$robotId/checks") ?: return
        change {
            // If the robot was removed between the request and this change, the fetched checks are
            // dropped.
            val robot = PatronusRobotEntity.getRobot(robotId) ?: return@change
            // Existing checks are removed first, so checks the server stopped returning disappear.
            PatronusRobotCheckEntity.getChecksForRobot(robotId).forEach { delete(it) }
            checks.forEach { check ->
                val checkEntity = PatronusRobotCheckEntity.replace(robot, check.id, check.name, check.status)
                check.attempts.forEach { attempt ->
                    val attemptEntity = PatronusRobotCheckAttemptEntity.new(checkEntity, attempt.id, attempt.number, attempt.status, attempt.teamCityUrl)
                    attempt.failedTests.forEach { PatronusRobotCheckAttemptFailedTestEntity.new(attemptEntity, it.name, it.exception) }
                }
            }
        }
    }

    private suspend inline fun <reified T> fetch(path: String): T? {
        // Only an Authorized state yields an account. NoAuth, AuthExpired or a missing state
        // entity return null without sending a request.
        val account = (PatronusStateEntity.singleOrNull()?.authState as? PatronusAuthState.Authorized)?.account ?: return null
        val provider = accountManager.providers.value.filterIsInstance<SpaceAccountProvider>().firstOrNull() ?: return null
        val auth = provider.getAuth(account.id)
        // Trailing slashes are trimmed from the instance URL so that exactly one slash precedes
        // /api/patronus/ and the path, for example robots/42/checks.
        val response = httpClient.get("${account.instanceUrl.trimEnd('/')}/api/patronus/$path") {
            header(HttpHeaders.Authorization, auth.header)
        }
        // A non-2xx status throws IllegalStateException instead of returning null, so callers see
        // a failure rather than a missing sign-in.
        check(response.status.isSuccess()) { "Patronus answered ${response.status} for $path" }
        return json.decodeFromString<T>(response.bodyAsText())
    }

    /**
     * status is decoded by enum constant name, so a status string outside
     * PatronusRobotCheckAttemptEntityStatus fails decoding of the whole list.
     */
    @Serializable
    private class RobotDto(
        val id: String,
        val name: String,
        val repository: String,
        val sourceBranch: String? = null,
        val targetBranch: String,
        val startedAt: Instant,
        val finishedAt: Instant? = null,
        val status: PatronusRobotCheckAttemptEntityStatus,
        val url: String? = null,
    )

    @Serializable
    private class CheckDto(
        val id: String,
        val name: String,
        val status: PatronusRobotCheckAttemptEntityStatus,
        val attempts: List<AttemptDto> = emptyList(),
    )

    @Serializable
    private class AttemptDto(
        val id: String,
        val number: Int,
        val status: PatronusRobotCheckAttemptEntityStatus,
        val teamCityUrl: String? = null,
        val failedTests: List<FailedTestDto> = emptyList(),
    )

    @Serializable
    private class FailedTestDto(val name: String, val exception: String? = null)
}
