/*
 * Lists the repositories of every account held by spaceAccountProvider and publishes them as one
 * StateFlow of Project. Each emission of the accounts flow, and each forcedSearch call, launches a
 * refresh that holds a mutex, opens one download session and asks each account in turn for its
 * projects. Each account's request goes through getData, which sends an authorized GET and parses
 * the JSON reply, or yields null on any error. getSshCloneUrl uses the same request path to look
 * up a single repository's SSH URL.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.SecureAccountToken
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.ProjectType
import com.jetbrains.toolbox.datamodel.RepoProvider
import com.jetbrains.toolbox.datamodel.RepoType
import com.jetbrains.toolbox.datamodel.VcsInfo
import com.jetbrains.toolbox.manager.space.SpaceProjects
import com.jetbrains.toolbox.manager.space.SpaceRepoUrls

import java.time.Instant
import java.time.ZoneOffset

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer

import org.tinylog.kotlin.Logger

/**
 * Because of the SupervisorJob, one failed refresh coroutine does not cancel the scope or other
 * refreshes; work defaults to Dispatchers.IO.
 */
class SpaceProjectSource(
  private val downloadManager: DownloadManager,
  private val spaceAccountProvider: SpaceAccountProvider,
  private val timeProvider: TimeProvider,
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO,
) : ProjectSource, CoroutineScope {
  /**
   * Refreshes run one at a time, so two results never interleave and the list last emitted comes
   * from the last refresh to take the lock.
   */
  private val myLock = Mutex()

  init {
    launch {
      // collectLatest would cancel an earlier block, but findProjects only launches a coroutine
      // and returns, so a refresh already started keeps running.
      spaceAccountProvider.accounts.collectLatest {
        findProjects(ProjectsUpdateReason.FORCED_UPDATE)
      }
    }
  }

  private val _projects: MutableStateFlow<List<Project>> = MutableStateFlow(emptyList())

  /**
   * Callers get a read-only view, so only this class can replace the list.
   */
  override val projects: StateFlow<List<Project>>
    get() = _projects.asStateFlow()

  /**
   * The reason is used only in the log line.
   */
  private fun findProjects(reason: ProjectsUpdateReason) {
    launch {
      myLock.withLock {
        val projects = try {
          findProjects()
        } catch (e: Throwable) {
          Logger.error(e, FindProjectsRunner.findProjectsStrings[2])
          // Any failure of the whole listing is logged and leaves the previously emitted list in
          // place.
          return@withLock
        }
        _projects.emit(projects)
        Logger.info(
          FindProjectsRunner.findProjectsStrings[0] +
                  projects.size +
                  FindProjectsRunner.findProjectsStrings[3] +
                  reason
        )
      }
    }
  }

  /**
   * projects() looks up its DownloadSession through the coroutine context, so it must run inside
   * this withContext; accounts are handled one after another and their lists are concatenated in
   * account order.
   */
  private suspend fun findProjects(): List<Project> {
    val session = downloadManager.createSession()
    return withContext(session) {
      val allProjects = mutableListOf<Project>()
      for (account in spaceAccountProvider.accounts.value) {
        allProjects.addAll(projects(account))
      }
      allProjects
    }
  }

  private val projectsUrl = decodedStrings[5]

  internal suspend fun projects(account: SpaceAccount): List<Project> {
    // A failed cast or token lookup here throws out of the listing, whereas request and parse
    // errors in getData only give this account an empty list.
    val token = spaceAccountProvider.getToken(account.id) as OAuthSecureToken
    val url = account.instanceUrl + projectsUrl
    val spaceData = getData(url, token, getSession(currentCoroutineContext()), SpaceProjects.serializer())

    // A null reply counts as an account with no projects.
    val projects = spaceData?.data ?: emptyList()

    val accountRepos = RepoProvider(RepoType.Space, account.domain)
    val result = projects.flatMap { project ->
      project.repos.map { repo ->
        val updatedAt = repo.latestActivity?.timestamp?.let { Instant.ofEpochMilli(it) }
          ?: timeProvider.dateTimeNow().minusYears(1).toInstant(ZoneOffset.UTC)
        // Every repo becomes its own Project, so a project with three repos gives three entries
        // sharing the same path. The id joins the project and repo names, so it is unique only as
        // far as those names are.
        Project(
          name = repo.name,
          id = project.name + decodedStrings[8] + repo.name,
          path = project.name,
          updatedAt = updatedAt,
          projectType = ProjectType.Space,
          vcsInfo = mutableListOf<VcsInfo>(
            SpaceVcsInfo(
              account,
              account.instanceUrl + repoUrl(project.id, repo.name),
              accountRepos,
              this@SpaceProjectSource
            )
          )
        )
      }
    }

    return result
  }

  /**
   * Opens its own session instead of relying on the caller's context; it returns null on any
   * failure inside getData.
   */
  suspend fun getSshCloneUrl(account: SpaceAccount, repoUrl: String): String? {
    val downloadSession = downloadManager.createSession()
    val token = withContext(downloadSession) { spaceAccountProvider.getToken(account.id) as OAuthSecureToken }
    return getData(repoUrl, token, downloadSession, SpaceRepoUrls.serializer())?.sshUrl
  }

  /**
   * The header value is the token type, a space, and the access token.
   */
  private suspend fun <T> getData(url: String, token: SecureAccountToken, session: DownloadSession, serializationStrategy: KSerializer<T>): T? =
    try {
      val authHeader = "${token.tokenType} ${token.accessToken}"
      val (result, downloadedData) = session.getAsync(url, -1L, null, authHeader)
      // The value of errorResult is not used; if it throws, the catch below turns that into null.
      if (result is DownloadResult.Failed) {
        errorResult(decodedStrings[2] + url + decodedStrings[11] + result.error)
      }
      if (result is DownloadResult.NotConnected) {
        errorResult(decodedStrings[4] + url + decodedStrings[15] + result.error)
      }
      // The bytes are read as UTF-8 before parsing.
      jsonx.decodeFromString(serializationStrategy, downloadedData.decodeToString())
    } catch (throwable: Throwable) {
      Logger.warn(decodedStrings[13] + throwable)
      null
    }

  /**
   * Built from the project id, not its name, joined to the repository name by pieces of the string
   * table.
   */
  private fun repoUrl(project: String, repository: String) = "${decodedStrings[3]}$project${decodedStrings[9]}$repository${decodedStrings[7]}"

  override fun forcedSearch() {
    findProjects(ProjectsUpdateReason.FORCED_UPDATE)
  }

  /**
   * A nested object is set up on first access, so this table is built only when a log line first
   * needs it.
   */
  private object FindProjectsRunner {
    // Own obfuscated string table of the project search: two blobs of length-prefixed chunks, each xor-ed with its own seed
    val findProjectsStrings: Array<String> = run {
      val result = arrayOfNulls<String>(4)
      var resultIndex = 0

      // Only one-character chunks get this extra xor before the main pass.
      fun toXorBuffer(string: String): CharArray {
        val bytesFromString = string.toCharArray()
        if (bytesFromString.size < 2) {
          bytesFromString[0] = (bytesFromString[0].code xor 0x14).toChar()
        }
        return bytesFromString
      }

      // For each char, the key is the seed xor-ed with a constant chosen by index mod 7; at index
      // 8 with seed 0x29, 8 mod 7 = 1 selects 0x11, giving key 0x38. The buffer is overwritten in
      // place and the result is interned.
      fun xorDecode(bytes: CharArray, c: Int): String {
        bytes.indices.forEach { i ->
          val cc =
            when (i % 7) {
              0 -> 0x72
              1 -> 0x11
              2 -> 0x39
              3 -> 0x6E
              4 -> 0x72
              5 -> 0x76
              else -> 0x14
            }
          bytes[i] = (bytes[i].code xor (c xor cc)).toChar()
        }
        return bytes.concatToString().intern()
      }

      var blob = ""
      var seed = 0x29
      var size = 0x18
      var position = -1
      var secondBlob = false
      // After a chunk, the next char's code gives the length of the following chunk, and the
      // position++ at the top of the loop skips that length char.
      while (true) {
        position++
        result[resultIndex++] = xorDecode(toXorBuffer(blob.substring(position, position + size)), seed)
        position += size
        if (position < blob.length) {
          size = blob[position].code
          continue
        }
        if (secondBlob) {
          break
        }
        blob = ""
        seed = 0x4A
        size = 0x1D
        position = -1
        secondBlob = true
      }

      // Throws if the chunks did not fill every slot.
      result.requireNoNulls()
    }
  }

  companion object {
    // Obfuscated string table: two blobs of length-prefixed chunks, each xor-ed with its own seed
    private val decodedStrings: Array<String> = run {
      val result = arrayOfNulls<String>(17)
      var resultIndex = 0

      fun toXorBuffer(string: String): CharArray {
        val bytesFromString = string.toCharArray()
        if (bytesFromString.size < 2) {
          bytesFromString[0] = (bytesFromString[0].code xor 0x18).toChar()
        }
        return bytesFromString
      }

      fun xorDecode(bytes: CharArray, c: Int): String {
        bytes.indices.forEach { i ->
          val cc =
            when (i % 7) {
              0 -> 0x7c
              1 -> 0x14
              2 -> 0x46
              3 -> 0x45
              4 -> 0x36
              5 -> 0x32
              else -> 0x18
            }
          bytes[i] = (bytes[i].code xor (c xor cc)).toChar()
        }
        return bytes.concatToString().intern()
      }

      var blob = ""
      var seed = 0x79
      var size = 12
      var position = -1
      var secondBlob = false
      while (true) {
        position++
        result[resultIndex++] = xorDecode(toXorBuffer(blob.substring(position, position + size)), seed)
        position += size
        if (position < blob.length) {
          size = blob[position].code
          continue
        }
        if (secondBlob) {
          break
        }
        blob = ""
        seed = 0x3A
        size = 2
        position = -1
        secondBlob = true
      }

      result.requireNoNulls()
    }
  }
}
