package com.jetbrains.toolbox.rhizome

import com.jetbrains.rhizomedb.asOf
import fleet.kernel.change
import fleet.kernel.dbSource
import java.nio.file.Files
import kotlin.io.path.exists
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking

class KernelStorageTest {
  private val types = listOf(WallClockEntity, Retractor, KitchenSinkTodoEntity)

  @Test
  fun `durable entities are saved by the leader kernel and loaded by the next one`() {
    val dir = Files.createTempDirectory("kernel")
    val first = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val kernel = initializeKernel(first, false, types, dir)
    runBlocking(kernel) { change { KitchenSinkTodoEntity.create("write the test") } }
    runBlocking { first.coroutineContext.job.cancelAndJoin() }
    assertTrue(dir.resolve("db.json").exists())

    val second = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val again = initializeKernel(second, false, types, dir)
    val titles = asOf(again.dbSource.latest) { KitchenSinkTodoEntity.all().map { it.title } }
    runBlocking { second.coroutineContext.job.cancelAndJoin() }
    assertEquals(listOf("write the test"), titles)
  }
}
