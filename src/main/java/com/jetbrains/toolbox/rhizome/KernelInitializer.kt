/*
 * Starts a kernel inside a coroutine of the caller's scope and hands its coroutine context back to
 * a blocking caller. initializeKernel launches withInitializedKernel, which picks middleware and
 * partition by role and registers the workspace clock, entity types and a wall clock in one
 * change. For the leader it then wraps the body in db.json storage. The innermost block publishes
 * the kernel elements through a CompletableDeferred and suspends until the scope is cancelled,
 * keeping the transactor alive.
 */
package com.jetbrains.toolbox.rhizome

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.ex.rhizome.withSafelySerializedStorage
import fleet.kernel.DbSource
import fleet.kernel.StorageKey
import fleet.kernel.TransactorMiddleware
import fleet.kernel.rebase.FollowerTransactorMiddleware
import fleet.kernel.rebase.LeaderTransactorMiddleware
import fleet.kernel.rebase.UniquenessEnforcingMiddleware
import fleet.kernel.rebase.initWorkspaceClock
import fleet.kernel.rete.Rete
import fleet.kernel.transactor
import fleet.kernel.withTransactor
import java.nio.file.Path
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlin.coroutines.CoroutineContext

/**
 * The key the leader passes with db.json to its storage wrapper; entities tagged with it are tied
 * to that storage.
 */
val toolboxStorageKey: StorageKey = StorageKey("toolbox")

/**
 * Picks the transactor, Rete and DbSource elements; each !! throws a NullPointerException when the
 * context did not come from inside an initialized kernel.
 */
fun CoroutineContext.kernelCoroutineContext(): CoroutineContext = transactor + get(Rete)!! + get(
  DbSource.ContextElement
)!!

/** The kernel elements of [context], for code that gets the context handed in rather than as a receiver. */
@JvmName("kernelCoroutineContextOf")
fun kernelCoroutineContext(context: CoroutineContext): CoroutineContext = context.kernelCoroutineContext()

internal suspend fun withInitializedKernel(
  client: Boolean,
  entityTypes: List<EntityType<*>>,
  configPath: Path,
  clock: Clock,
  block: suspend CoroutineScope.() -> Unit,
) {
  // A client follows with partition 3, while the leader adds uniqueness enforcement and uses
  // partition 4.
  val middleware: TransactorMiddleware = if (client) FollowerTransactorMiddleware() else LeaderTransactorMiddleware() + UniquenessEnforcingMiddleware
  val partitionId = if (client) 3 else 4
  withTransactor(middleware, partitionId) { transactor ->
    transactor.changeSuspend {
      // Registration happens before the block runs, so the block can create entities of these
      // types at once.
      initWorkspaceClock()
      entityTypes.forEach { register(it) }

      WallClockEntity.create(clock)
    }
    val dbPath = configPath.resolve("db.json")
    // Only the leader persists the kernel state to disk; clients run the block directly.
    val storageWrapper: suspend CoroutineScope.(suspend CoroutineScope.() -> Unit) -> Unit = if (!client) {
      { body -> withSafelySerializedStorage(dbPath, toolboxStorageKey) { body() } }
    } else {
      { body -> body() }
    }
    this.storageWrapper { block() }
  }
}

/**
 * extraBlock must invoke its argument; otherwise the deferred is never completed and the
 * runBlocking below keeps waiting.
 */
fun initializeKernel(scope: CoroutineScope, client: Boolean, entityTypes: List<EntityType<*>>, configPath: Path, extraBlock: suspend CoroutineScope.(suspend CoroutineScope.() -> Unit) -> Unit = { block -> block() }): CoroutineContext {
  val deferred = CompletableDeferred<CoroutineContext>()
  scope.launch {
    withInitializedKernel(client, entityTypes, configPath, Clock.System) {
      extraBlock {
        deferred.complete(coroutineContext.kernelCoroutineContext())
        // Keep the kernel alive until the scope is cancelled.
        awaitCancellation()
      }
    }
  }
  // Blocks the calling thread until the launched coroutine has published the kernel context.
  return runBlocking {
    deferred.await()
  }
}
