/*
 * Starts a Rhizome kernel in a temporary folder with the IndexingEntity schema and creates the
 * entity for one project. It then checks that a progress update sent through
 * IndexingProgressListenerImpl is stored on that entity and can be read back from the latest
 * database snapshot.
 */
package com.jetbrains.toolbox.embark

import com.jetbrains.rhizomedb.asOf
import com.jetbrains.toolbox.rhizome.initializeKernel
import com.jetbrains.toolbox.tools.model.ProjectId
import fleet.kernel.change
import fleet.kernel.dbSource
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking

class IndexingProgressTest {
  @Test
  fun `progress reported while indexing is stored on the project's indexing entity`() {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    try {
      val kernel = initializeKernel(scope, false, listOf(IndexingEntity), Files.createTempDirectory("embark"))
      val projectId = ProjectId("/work/project")
      // runBlocking on the kernel context, so change and the listener run with the kernel
      // available.
      val entity = runBlocking(kernel) {
        val entity = change { IndexingEntity.new(this, projectId) }
        // coroutineScope waits for any work the listener starts in this scope before the database
        // is read.
        coroutineScope {
          IndexingProgressListenerImpl(this, EmbArkNotifications(scope), entity, projectId, "project").onProgressUpdate(42)
        }
        entity
      }
      assertEquals(42, asOf(kernel.dbSource.latest) { IndexingEntity.findByProjectId(projectId)?.progress })
      assertEquals(entity, asOf(kernel.dbSource.latest) { IndexingEntity.findByProjectId(projectId) })
    } finally {
      // Cancelled in finally, so whatever was started in the scope ends even when an assertion
      // fails.
      scope.cancel()
    }
  }
}
