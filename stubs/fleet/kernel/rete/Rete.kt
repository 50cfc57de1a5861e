// Stand-in for the kernel's reactive layer (fleet.kernel.rete): queries over the entity database that
// are evaluated again after each committed change. A small in-memory replacement written from the
// program's calls only: every query is re-run against each new snapshot and its matches compared.
package fleet.kernel.rete

import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityDoesNotExistException
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.asOf
import com.jetbrains.rhizomedb.exists
import fleet.kernel.Transactor
import fleet.kernel.transactor
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/** The reactive engine of a kernel, as a coroutine context element. */
class Rete internal constructor(val transactor: Transactor, internal val scope: CoroutineScope) :
  AbstractCoroutineContextElement(Rete) {
  companion object Key : CoroutineContext.Key<Rete>
}

/** Thrown into a block whose match (an entity, a query result) has gone. */
class UnsatisfiedMatchException(val reason: String) : CancellationException(reason)

/** A token of a query's matches changing: [added] is false when [value] stopped matching. */
class Token<out T>(val added: Boolean, val value: T)

/** A query: the set of values it matches in the current snapshot. [K] is not used here. */
fun interface Query<out K, out T> {
  fun produce(): List<T>
}

/** The matches of this query in [db]; none while an entity it reads is gone. */
fun <T> Query<*, T>.matchesIn(db: DB): Set<T> =
  try {
    asOf(db) { produce() }.toCollection(LinkedHashSet())
  }
  catch (ignored: EntityDoesNotExistException) {
    emptySet()
  }

internal suspend fun kernel(): Transactor = currentCoroutineContext().transactor

/** The match set after every change (repeats dropped). */
fun <T> Query<*, T>.matchSets(): Flow<Set<T>> = flow {
  kernel().dbState.map { matchesIn(it) }.distinctUntilChanged().collect { emit(it) }
}

fun <T> query(f: () -> T): Query<Any, T> = Query { listOf(f()) }

fun <E : Entity> each(type: EntityType<E>): Query<Any, E> = Query { type.all().toList() }

@JvmName("eachOf")
fun <E : Entity> EntityType<E>.each(): Query<Any, E> = each(this)

/** Matches the entity while it exists. */
fun <E : Entity> E.asQuery(): Query<Any, E> = Query { if (exists()) listOf(this) else emptyList() }

fun <T> Query<*, T>.filter(p: (T) -> Boolean): Query<Any, T> = Query { produce().filter(p) }

fun <T, R> Query<*, T>.map(f: (T) -> R): Query<Any, R> = Query { produce().map(f) }

inline fun <reified R> Query<*, *>.filterIsInstance(): Query<Any, R> = Query { produce().filterIsInstance<R>() }

fun <T> Query<*, T>.filterMaybe(p: (T) -> Boolean): Query<Any, T> = filter(p)

fun <T : Any> Query<*, T?>.filterNotNullMaybe(): Query<Any, T> = Query { produce().filterNotNull() }

fun <T, R : Any> Query<*, T>.mapNotNullMaybe(f: (T) -> R?): Query<Any, R> = Query { produce().mapNotNull(f) }

/** Each value as it starts to match. */
fun <T> Query<*, T>.asValuesFlow(): Flow<T> = flow {
  var previous = emptySet<T>()
  matchSets().collect { matches ->
    for (v in matches) if (v !in previous) emit(v)
    previous = matches
  }
}

@JvmName("valuesFlowOf")
fun <T> asValuesFlow(query: Query<*, T>): Flow<T> = query.asValuesFlow()

/** A token for each value that starts or stops matching. */
fun <T> Query<*, T>.tokensFlow(): Flow<Token<T>> = flow {
  var previous = emptySet<T>()
  matchSets().collect { matches ->
    for (v in previous) if (v !in matches) emit(Token(false, v))
    for (v in matches) if (v !in previous) emit(Token(true, v))
    previous = matches
  }
}

suspend fun <T> Query<*, T>.collect(f: suspend (T) -> Unit) = asValuesFlow().collect { f(it) }

/** Runs [f] for each new value, cancelling the run for the previous one. */
suspend fun <T> Query<*, T>.collectLatest(f: suspend (T) -> Unit) = asValuesFlow().collectLatest { f(it) }

/** Suspends until a value matches and returns it. */
suspend fun <T> Query<*, T>.first(): T = asValuesFlow().first()

suspend fun <T> Query<*, T>.first(p: (T) -> Boolean): T = asValuesFlow().first(p)

/**
 * Runs [body] in a coroutine for each value while it matches; a coroutine whose value stops matching
 * is cancelled with [UnsatisfiedMatchException]. Never returns.
 */
suspend fun <T> Query<*, T>.launchOnEach(body: suspend CoroutineScope.(T) -> Unit): Nothing {
  coroutineScope {
    val jobs = HashMap<T, Job>()
    matchSets().collect { matches ->
      val gone = jobs.keys.filter { it !in matches }
      for (v in gone) jobs.remove(v)?.cancel(UnsatisfiedMatchException("${if (v is Entity) "${v.javaClass.simpleName} (${v.eid})" else v} no longer matches"))
      for (v in matches) if (v !in jobs) jobs[v] = launch {
        try {
          body(v)
        }
        catch (e: CancellationException) {
          throw e
        }
        catch (ignored: EntityDoesNotExistException) {
        }
        catch (e: Exception) {
          Logger.error(e) { "Failed handling $v" }
        }
      }
    }
  }
  error("A query's changes never end")
}
