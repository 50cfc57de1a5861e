package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path

/** A project tied to another one in the model. */
sealed interface LinkedProject {
    val projectId: ProjectId

    /** A checkout on disk whose version-control root clones the repository it is linked to. */
    data class IsVcsRoot(override val projectId: ProjectId) : LinkedProject
}

/** Links each repository in the model to the projects on disk that are checkouts of it (their git origin). */
class VcsRootModelUpdater(private val fileSystem: FileSystem) : ProjectModelUpdater {
    override val priority: Int = 0

    override fun updateProjectModel(model: Flow<ProjectManager.Model>): Flow<ProjectManager.Model> = model.map { current ->
        val repositories = current.projects.filterIsInstance<VcsRepository>()
        if (repositories.isEmpty()) return@map current
        val origins = withContext(Dispatchers.IO) {
            current.projects.filterIsInstance<FileSystemProject>().mapNotNull { project -> originUrl(project.directory)?.let { project.id to it } }
        }
        val linked = repositories.associate { repository ->
            repository.id to origins.filter { (_, url) -> sameRepository(url, repository.cloneUrl.toString()) }.map { LinkedProject.IsVcsRoot(it.first) }
        }.filterValues { it.isNotEmpty() }
        current.copy(linkedProjects = current.linkedProjects + linked)
    }

    /** The url of the "origin" remote of the git repository holding [directory], or null. */
    private fun originUrl(directory: Path): String? {
        var dir: Path? = directory
        while (dir != null) {
            val config = dir / ".git" / "config"
            if (fileSystem.exists(config)) {
                var inOrigin = false
                for (line in runCatching { fileSystem.read(config) { readUtf8() } }.getOrNull().orEmpty().lines()) {
                    val trimmed = line.trim()
                    if (trimmed.startsWith("[")) inOrigin = trimmed == "[remote \"origin\"]"
                    else if (inOrigin && trimmed.startsWith("url")) return trimmed.substringAfter("=").trim()
                }
                return null
            }
            dir = dir.parent
        }
        return null
    }

    private fun sameRepository(a: String, b: String): Boolean = a.normalized() == b.normalized()

    private fun String.normalized() = trim().removeSuffix("/").removeSuffix(".git").lowercase()
}
