// Stand-in for the AI gateway's code indexing client, written from the program's calls.
package ai.grazie.code.indexing.vcs.log

import ai.grazie.code.indexing.ce.EmbGitProviders
import java.nio.file.Path

object GitLogUtils {
  fun isGitRepo(gitProviders: EmbGitProviders, path: Path): Boolean =
    gitProviders.git(path, "rev-parse", "--is-inside-work-tree")?.trim() == "true"
}
