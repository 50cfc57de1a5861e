package com.jetbrains.toolbox.rhizome.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.asOf

import fleet.kernel.change
import fleet.kernel.dbSource
import fleet.kernel.transactor

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * Having no default makes any use outside a provider fail at once.
 */
val LocalRhizomeContext =
  compositionLocalOf<CoroutineContext> { throw IllegalStateException("No Rhizome Context provided") }

/** The same local under the lower-case name some callers use. */
@get:JvmName("lowerCaseLocalRhizomeContext")
val localRhizomeContext get() = LocalRhizomeContext

/**
 * Capture the latest version of the database.
 */
@Composable
fun <T> captureDatabaseValue(block: () -> T): () -> T {
    val context = LocalRhizomeContext.current
    // Reading the latest version during composition ties each recomposition to the database
    // snapshot current at that moment.
    val latest = context.dbSource.latest

    // The callback is rebuilt only when the snapshot or block changes, and it always reads from
    // the captured snapshot rather than the database at call time.
    return remember(latest, block) {
        {
            asOf(latest) {
                block()
            }
        }
    }
}

/**
 * Capture a value that has a valid id.
 */
@Composable
fun <T> captureId(block: () -> T): IdProvider<T> {
  val value = captureDatabaseValue(block)
  return CapturedIdProvider(remember(value) { { value() } })
}

/**
 * Get a callback that will modify the database.
 */
@Composable
fun changeDatabase(block: ChangeScope.() -> Unit): () -> Unit {
  val context = LocalRhizomeContext.current
  return remember(context, block) {
    return@remember {
        // The change is only queued, and the callback returns without waiting for it to finish.
        context.transactor.changeAsync { block() }
        // This keeps the lambda's result as Unit rather than whatever changeAsync returns.
        Unit
    }
  }
}

@Composable
fun <T> changeDatabase(block: ChangeScope.(T) -> Unit): (T) -> Unit {
    val context = LocalRhizomeContext.current
    return remember(context, block) {
        return@remember {
            context.transactor.changeAsync { block(it) }
            Unit
        }
    }
}

/**
 * Like [changeDatabase], but the callback suspends until the change is done.
 */
@Composable
fun <T> changeDatabaseAwait(block: ChangeScope.(T) -> Unit): suspend (T) -> Unit {
    val context = LocalRhizomeContext.current
    return remember(context, block) {
        { value: T -> withContext(context) { change { block(value) } } }
    }
}

@Composable
fun<T1, T2> changeDatabase(block: ChangeScope.(T1, T2) -> Unit): (T1, T2) -> Unit {
  val context = LocalRhizomeContext.current
  return remember(context, block) {
    return@remember { first, second ->
      context.transactor.changeAsync { block(first, second) }
      Unit
    }
  }
}

/**
 * Like a [LaunchedEffect], but runs a change to the database whenever [key1] changes.
 *
 * Implemented as a [LaunchedEffect]
 *
 */
@Composable
fun DatabaseChangeEffect(key1: Any?, block: ChangeScope.() -> Unit): Unit {
  val context = LocalRhizomeContext.current
  val ref = remember<suspend CoroutineScope.() -> Unit>(context, block) {
    { withContext(context) { change { block() } } }
  }
  // The effect restarts only when key1 changes, so a new block or context alone does not rerun the
  // change.
  LaunchedEffect(key1 = key1, block = ref)
}

/**
 * Like a [LaunchedEffect], but allows for capturing the latest view of the database and
 * working with data contained therein.
 *
 * Implemented as a [LaunchedEffect]
 *
 */
@Composable
fun <T1> DatabaseEffect(key1: T1, block:suspend CoroutineScope.(T1) -> Unit): Unit {
  val context = LocalRhizomeContext.current
  // Including key1 here lets the relaunched effect see the new key value.
  val ref =
    remember<suspend CoroutineScope.() -> Unit>(context, block, key1) {
      {
        // Running inside the Rhizome context lets the block reach its database.
        withContext(context) { block(key1) }
      }
    }
  LaunchedEffect(key1 = key1, block = ref)
}

/**
 * Like a [LaunchedEffect], but allows for capturing the latest view of the database and
 * working with data contained therein.
 *
 * Implemented as a [LaunchedEffect]
 *
 */
@Composable
fun <T1, T2> DatabaseEffect(key1: T1, key2: T2, block: suspend CoroutineScope.(T1, T2) -> Unit): Unit {
  val context = LocalRhizomeContext.current
  val ref =
    remember<suspend CoroutineScope.() -> Unit>(context, block, key1, key2) {
      {
        withContext(context) { block(key1, key2) }
      }
    }
  LaunchedEffect(key1 = key1, key2 = key2, block = ref)
}

/**
 * Like a [LaunchedEffect], but allows for capturing the latest view of the database and
 * working with data contained therein.
 *
 * Implemented as a [LaunchedEffect]
 *
 */
@Composable
fun <T1, T2, T3> DatabaseEffect(
  key1: T1,
  key2: T2,
  key3: T3,
  block: suspend CoroutineScope.(T1, T2, T3) -> Unit
): Unit {
  val context = LocalRhizomeContext.current
  val ref =
    remember<suspend CoroutineScope.() -> Unit>(context, block, key1, key2, key3) {
      {
        withContext(context) { block(key1, key2, key3) }
      }
    }
  LaunchedEffect(key1 = key1, key2 = key2, key3 = key3, block = ref)
}
