/*
 * Builds a git clone in a temporary directory, with an origin remote and a project in one of its
 * subfolders. It then runs VcsRootModelUpdater once over a model that also holds two repositories,
 * and checks that only the repository matching the origin is linked to the checkout.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.test.runTest
import kotlinx.datetime.Instant
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import java.net.URI
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class VcsRootModelUpdaterTest {
    @Test
    fun `a checkout in a subfolder of a git clone is linked to the repository of its origin`() = runTest {
        val root = Files.createTempDirectory("clone")
        Files.createDirectories(root.resolve(".git"))
        // The origin url ends in .git while the repository URI has no suffix, and the two are
        // still expected to match.
        Files.writeString(root.resolve(".git/config"), "[core]\n\tbare = false\n[remote \"origin\"]\n\turl = https://git.example/team/app.git\n")
        // The project sits one level below the clone root, so the updater has to look upward for
        // .git.
        val dir = Files.createDirectories(root.resolve("module")).toOkioPath()
        val checkout = FileSystemProject(ProjectId(dir.toString()), "module", IconSet.EMPTY, dir, null, Instant.fromEpochSeconds(1))
        val repository = SpaceRepository("app", IconSet.EMPTY, URI("https://git.example/team/app"), "team", "git.example")
        val other = SpaceRepository("lib", IconSet.EMPTY, URI("https://git.example/team/lib"), "team", "git.example")
        val model = ProjectManager.Model(setOf(checkout, repository, other), emptySet(), emptyMap(), emptyMap(), emptyMap())

        // first takes the single model derived from the one-element flow.
        val updated = VcsRootModelUpdater(FileSystem.SYSTEM).updateProjectModel(flowOf(model)).first()

        // lib gets no entry, and app lists the checkout as a VCS root.
        assertEquals(mapOf(repository.id to listOf<LinkedProject>(LinkedProject.IsVcsRoot(checkout.id))), updated.linkedProjects)
    }
}
