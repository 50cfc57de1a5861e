// Stand-in for the kernel library (fleet.kernel): the transactor that runs changes to the entity
// database one at a time and publishes each new snapshot. A small in-memory replacement written from
// the program's calls only; the program runs one process, so there is one local kernel.
package fleet.kernel

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.DbContext
import fleet.kernel.rete.Rete
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/** Hooks run around each change; locally they only combine. */
interface TransactorMiddleware {
  operator fun plus(other: TransactorMiddleware): TransactorMiddleware = CompositeMiddleware(listOf(this, other))
}

private class CompositeMiddleware(val parts: List<TransactorMiddleware>) : TransactorMiddleware

/**
 * Runs changes to one database, one at a time, and publishes each committed snapshot in [dbState].
 * As a coroutine context element it also makes its database the one that plain reads see.
 */
class Transactor internal constructor(
  internal val scope: CoroutineScope,
  val middleware: TransactorMiddleware,
  val partitionId: Int,
) : AbstractCoroutineContextElement(Transactor), ThreadContextElement<Transactor?>, DbSource {
  companion object Key : CoroutineContext.Key<Transactor> {
    @Volatile
    internal var last: Transactor? = null
    internal val current = ThreadLocal<Transactor?>()

    init {
      DbContext.fallback = { (DbSource.ContextElement.current.get() ?: current.get() ?: last?.let { it.composition() ?: it })?.latest ?: DB.EMPTY }
    }
  }

  private val state = MutableStateFlow(DB.EMPTY)
  private val lock = Any()
  private var changing = false
  private val queued = ArrayList<() -> Unit>()

  /** Every committed snapshot, newest first to collectors. */
  val dbState: StateFlow<DB> = state.asStateFlow()

  override val latest: DB get() = state.value

  /**
   * What plain reads see on a thread with no kernel in its context while a composition runs there (a window composes
   * in its frame, outside any coroutine): set by the program's composition data source, null where none runs.
   */
  @Volatile
  var composition: () -> DbSource? = { null }

  init {
    last = this
  }

  /** Runs [f] as one change now, on this thread; reads inside see its writes. */
  fun <T> changeNow(f: ChangeScope.() -> T): T = synchronized(lock) {
    check(!changing) { "A change can't start inside another change" }
    changing = true
    val scope = ChangeScope(state.value)
    val result = try {
      val r = scope.execute(f)
      state.value = scope.db
      r
    }
    finally {
      changing = false
    }
    scope.effects.forEach { it() }
    while (queued.isNotEmpty()) queued.removeAt(0)()
    result
  }

  /** Starts [f] as a change without waiting for a caller's coroutine; inside a change it runs right after it. */
  fun <T> changeAsync(f: ChangeScope.() -> T): Deferred<T> {
    val deferred = CompletableDeferred<T>()
    val run = { runCatching { changeNow(f) }.fold({ deferred.complete(it) }, { deferred.completeExceptionally(it) }); Unit }
    synchronized(lock) {
      if (changing) {
        queued.add(run)
        return deferred
      }
    }
    run()
    return deferred
  }

  suspend fun <T> changeSuspend(f: ChangeScope.() -> T): T = changeNow(f)

  override fun updateThreadContext(context: CoroutineContext): Transactor? = current.get().also { current.set(this) }

  override fun restoreThreadContext(context: CoroutineContext, oldState: Transactor?) = current.set(oldState)
}

val CoroutineContext.transactor: Transactor
  get() = this[Transactor] ?: Transactor.last ?: error("No kernel in this context")

suspend fun transactor(): Transactor = currentCoroutineContext().transactor

/** Runs [f] as a change on the kernel of the calling coroutine and returns its value. */
suspend fun <T> change(f: ChangeScope.() -> T): T = transactor().changeSuspend(f)

/** Where the latest snapshot comes from. */
interface DbSource {
  val latest: DB

  /** Makes [dbSource] the one that plain reads in the coroutine see, ahead of its kernel's latest snapshot. */
  class ContextElement(val dbSource: DbSource) : AbstractCoroutineContextElement(ContextElement), ThreadContextElement<DbSource?> {
    companion object Key : CoroutineContext.Key<ContextElement> {
      internal val current = ThreadLocal<DbSource?>()
    }

    override fun updateThreadContext(context: CoroutineContext): DbSource? = current.get().also { current.set(dbSource) }

    override fun restoreThreadContext(context: CoroutineContext, oldState: DbSource?) = current.set(oldState)
  }
}

val CoroutineContext.dbSource: DbSource
  get() = this[DbSource.ContextElement]?.dbSource ?: transactor

/**
 * Starts a kernel and runs [body] with it in the coroutine context (transactor, [Rete], [DbSource]);
 * the kernel stops when [body] returns.
 */
suspend fun <T> withTransactor(
  middleware: TransactorMiddleware = object : TransactorMiddleware {},
  partitionId: Int = 0,
  body: suspend CoroutineScope.(Transactor) -> T,
): T = coroutineScope {
  val kernelJob = Job(coroutineContext[Job])
  val kernelScope = CoroutineScope(coroutineContext + kernelJob)
  val transactor = Transactor(kernelScope, middleware, partitionId)
  try {
    withContext(transactor + Rete(transactor, kernelScope) + DbSource.ContextElement(transactor)) { body(transactor) }
  }
  finally {
    kernelJob.cancel()
  }
}
