// Stand-in for the AI gateway's code indexing client, written from the program's calls: what an
// indexing run reports as it goes.
package ai.grazie.code.indexing.model.client

interface IndexingProgressListener {
  /** [newProgress] in percent. */
  fun onProgressUpdate(newProgress: Int)

  fun onIndexingFinished(totalClusters: Int, processedNewClusters: Int)

  fun onWarning(warning: Throwable)

  fun onError(error: Throwable)

  fun onCancelled(e: Throwable)
}
