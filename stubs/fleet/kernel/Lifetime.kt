// Stand-in for the kernel library (fleet.kernel): blocks tied to entities' lifetimes and waits on the
// database. A small in-memory replacement written from the program's calls only.
package fleet.kernel

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.asOf
import com.jetbrains.rhizomedb.exists
import fleet.kernel.rete.Rete
import fleet.kernel.rete.UnsatisfiedMatchException
import fleet.kernel.rete.filterNotNullMaybe
import fleet.kernel.rete.first
import fleet.kernel.rete.query
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs [body] while all [entities] exist: when one is deleted, [body] is cancelled and this throws
 * [UnsatisfiedMatchException].
 */
suspend fun <T> withEntities(vararg entities: Entity, body: suspend CoroutineScope.() -> T): T {
  val kernel = transactor()
  fun gone(): Entity? = asOf(kernel.latest) { entities.firstOrNull { !it.exists() } }
  gone()?.let { throw UnsatisfiedMatchException("$it does not exist") }
  return coroutineScope {
    val result = async { body() }
    val watcher = launch {
      val db = kernel.dbState.first { db -> asOf(db) { entities.any { !it.exists() } } }
      val entity = asOf(db) { entities.first { !it.exists() } }
      result.cancel(UnsatisfiedMatchException("$entity was deleted"))
    }
    try {
      result.await()
    }
    finally {
      watcher.cancel()
    }
  }
}

/** Like [withEntities], but gives null when an entity is or gets deleted. */
suspend fun <T> tryWithEntities(vararg entities: Entity, body: suspend CoroutineScope.() -> T): T? =
  try {
    withEntities(*entities, body = body)
  }
  catch (e: UnsatisfiedMatchException) {
    currentCoroutineContext().ensureActive()
    null
  }

/** Runs [body] while [entity] exists; the body is the entity's lifetime, so [entity] is deleted when it returns or is cancelled. */
suspend fun <E : Entity, T> useEntity(entity: E, body: suspend CoroutineScope.(E) -> T): T {
  val kernel = transactor()
  try {
    return withEntities(entity) { body(entity) }
  }
  finally {
    kernel.changeAsync { delete(entity) }
  }
}

@JvmName("useThisEntity")
suspend fun <E : Entity, T> E.useEntity(body: suspend CoroutineScope.(E) -> T): T = useEntity(this, body)

/** Runs [action] once [entity] is deleted, unless the handle is disposed first. */
fun onDispose(entity: Entity, rete: Rete, action: () -> Unit): DisposableHandle {
  val job = rete.scope.launch {
    rete.transactor.dbState.first { db -> asOf(db) { !entity.exists() } }
    action()
  }
  return DisposableHandle { job.cancel() }
}

/** Suspends until [condition] holds in the database. */
suspend fun waitFor(condition: () -> Boolean) {
  query(condition).first { it }
}

suspend fun <T : Any> waitForNotNull(f: () -> T?): T = query(f).filterNotNullMaybe().first()

suspend fun <T : Any> waitForNotNullWithTimeoutOrNull(timeoutMillis: Long, f: () -> T?): T? =
  withTimeoutOrNull(timeoutMillis) { waitForNotNull(f) }
