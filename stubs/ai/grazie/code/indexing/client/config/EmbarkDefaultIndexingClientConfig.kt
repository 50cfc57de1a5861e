// Stand-in for the AI gateway's code indexing client, written from the program's calls: which files an
// indexing run sends.
package ai.grazie.code.indexing.client.config

class EmbarkDefaultIndexingClientConfig(
  /** Larger files are left out. */
  val maxFileSize: Long = 1024 * 1024,
)
