// Stand-in for the AI gateway's code indexing client, written from the program's calls: how a run
// reaches git and the files of the workspace.
package ai.grazie.code.indexing.ce

import java.nio.file.Path

interface EmbGitProviders {
  /** Runs git with [args] in [directory]; its output, or null when git fails. */
  fun git(directory: Path, vararg args: String): String?
}

interface EmbWorkspaceProvider {
  val root: Path

  /** Files of the workspace outside version control's and hidden folders, relative to [root]. */
  fun files(): Sequence<Path>
}
