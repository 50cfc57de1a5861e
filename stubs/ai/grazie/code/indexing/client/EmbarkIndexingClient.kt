// Stand-in for the AI gateway's code indexing client, written from the program's calls. A run sends the
// files of a project (git's tracked files, or every non-hidden file of a plain folder) in batches to the
// gateway under a revision, reporting progress, then asks the gateway to finish the revision's index.
// Endpoints under the gateway URL: indexing/v1/upload, indexing/v1/finish, indexing/v1/cancel.
package ai.grazie.code.indexing.client

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.indexing.ce.EmbGitProviders
import ai.grazie.code.indexing.ce.EmbWorkspaceProvider
import ai.grazie.code.indexing.client.config.EmbarkDefaultIndexingClientConfig
import ai.grazie.code.indexing.model.client.IndexingProgressListener
import ai.grazie.code.indexing.model.index.OptimizationMode
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class EmbarkIndexingClient(
  private val gatewayClient: SuspendableAPIGatewayClient,
  private val config: EmbarkDefaultIndexingClientConfig,
  private val optimizationMode: OptimizationMode = OptimizationMode.MEMORY_EFFECTIVE,
) {
  companion object {
    /** A revision for content that has no commit. */
    fun generateTempRevision(): String = "temp-" + UUID.randomUUID()

    /** The HEAD commit of the repository at [path], or null when it has none. */
    fun headCommitRevision(path: Path, gitProviders: EmbGitProviders): String? =
      gitProviders.git(path, "rev-parse", "--verify", "HEAD")?.trim()?.ifEmpty { null }
  }

  @Serializable
  private data class IndexedFile(val path: String, val content: String)

  @Serializable
  private data class UploadRequest(val revision: String, val files: List<IndexedFile>)

  @Serializable
  private data class RevisionRequest(val revision: String)

  @Serializable
  private data class FinishResponse(val totalClusters: Int, val processedNewClusters: Int)

  private val json = Json { ignoreUnknownKeys = true }

  @Volatile
  private var currentRevision: String? = null

  /** Indexes every non-hidden file under [path]. */
  suspend fun indexDirectory(
    path: Path,
    revision: String,
    workspaceProvider: EmbWorkspaceProvider,
    gitProviders: EmbGitProviders,
    progressListener: IndexingProgressListener,
  ) = run(revision, progressListener) { workspaceProvider.files().map { path.resolve(it) to it.joinToString("/") }.toList() }

  /** Indexes the files git tracks in the repository at [projectPath]. */
  suspend fun indexProject(
    projectPath: Path,
    revision: String,
    workspaceProvider: EmbWorkspaceProvider,
    gitProviders: EmbGitProviders,
    progressListener: IndexingProgressListener,
  ) = run(revision, progressListener) {
    val tracked = gitProviders.git(projectPath, "ls-files", "-z")
      ?: throw IllegalStateException("Can't list the files of the repository at $projectPath")
    tracked.split('\u0000').filter { it.isNotEmpty() }.map { projectPath.resolve(it) to it }
  }

  /** Tells the gateway to drop the revision being indexed, if any. */
  suspend fun cancelIndexing() {
    val revision = currentRevision ?: return
    currentRevision = null
    post("indexing/v1/cancel", json.encodeToString(RevisionRequest.serializer(), RevisionRequest(revision)))
  }

  private suspend fun run(revision: String, listener: IndexingProgressListener, listFiles: () -> List<Pair<Path, String>>) {
    currentRevision = revision
    try {
      val files = withContext(Dispatchers.IO) { listFiles() }
        .filter { (file, _) -> Files.isRegularFile(file) && Files.size(file) <= config.maxFileSize }
      listener.onProgressUpdate(0)
      var sent = 0
      files.chunked(optimizationMode.batchSize).forEach { batch ->
        kotlin.coroutines.coroutineContext.ensureActive()
        val indexed = withContext(Dispatchers.IO) {
          batch.mapNotNull { (file, name) ->
            val bytes = Files.readAllBytes(file)
            // binary files are not indexed
            if (bytes.contains(0)) null else IndexedFile(name, bytes.decodeToString())
          }
        }
        post("indexing/v1/upload", json.encodeToString(UploadRequest.serializer(), UploadRequest(revision, indexed)))
        sent += batch.size
        listener.onProgressUpdate(sent * 100 / files.size)
      }
      val finish = post("indexing/v1/finish", json.encodeToString(RevisionRequest.serializer(), RevisionRequest(revision)))
      val result = json.decodeFromString(FinishResponse.serializer(), finish)
      listener.onProgressUpdate(100)
      listener.onIndexingFinished(result.totalClusters, result.processedNewClusters)
      currentRevision = null
    } catch (e: CancellationException) {
      // the revision stays current, so that cancelIndexing() can drop it on the gateway
      listener.onCancelled(e)
      throw e
    } catch (e: Exception) {
      currentRevision = null
      listener.onError(e)
    }
  }

  private suspend fun post(path: String, body: String): String = gatewayClient.client.post(gatewayClient.url(path), body).second
}
