// Stand-in for the AI gateway's code indexing client, written from the program's calls: git through
// its command line, the workspace through the file system.
package ai.grazie.code.indexing.ce.impl

import ai.grazie.code.indexing.ce.EmbGitProviders
import ai.grazie.code.indexing.ce.EmbWorkspaceProvider
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.isRegularFile
import kotlin.streams.asSequence

class EmbGitProvidersImpl : EmbGitProviders {
  override fun git(directory: Path, vararg args: String): String? = try {
    val process = ProcessBuilder(listOf("git", "-C", directory.toString()) + args)
      .redirectError(ProcessBuilder.Redirect.DISCARD)
      .start()
    val output = process.inputStream.bufferedReader().readText()
    if (process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0) output else null
  } catch (e: java.io.IOException) {
    null
  }
}

class EmbWorkspaceProviderImpl private constructor(override val root: Path) : EmbWorkspaceProvider {
  companion object {
    fun create(root: Path): EmbWorkspaceProvider = EmbWorkspaceProviderImpl(root)
  }

  override fun files(): Sequence<Path> = Files.walk(root).use { paths ->
    paths.asSequence()
      .filter { path -> path.isRegularFile() && root.relativize(path).none { it.toString().startsWith(".") } }
      .map { root.relativize(it) }
      .toList()
  }.asSequence()
}
