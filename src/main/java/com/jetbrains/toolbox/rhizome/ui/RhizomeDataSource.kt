package com.jetbrains.toolbox.rhizome.ui

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.mutableStateOf
import com.jetbrains.rhizomedb.DB
import fleet.kernel.DbSource
import fleet.kernel.Transactor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext

/**
 * A [DbSource] for composition: [dbSource] reads the latest database snapshot through Compose state, so a
 * composable that reads it is recomposed after each change the transactor commits.
 */
class RhizomeDataSource(initial: DB) {
  private val state = mutableStateOf(initial)

  val dbSource: DbSource = object : DbSource {
    override val latest: DB get() = state.value
  }

  internal fun update(db: DB) {
    Snapshot.withMutableSnapshot { state.value = db }
  }
}

/**
 * Hands [body] a data source that follows [transactor]'s commits, then keeps it up to date until the calling
 * coroutine is cancelled. The updates run on the event thread, where compositions run: Compose drops the change of a
 * state that no composition has read yet, so an update from another thread between the first composition taking its
 * snapshot and reading the database would never reach it (a window created then was never shown).
 */
suspend fun installRhizomeDataSource(transactor: Transactor, body: (RhizomeDataSource) -> Unit) {
  val dataSource = RhizomeDataSource(transactor.latest)
  // A window composes in its frame, outside this context: reads in a composition (Compose's mutable snapshot) see the
  // data source too, so an item reads the database its list was read from, not one committed since without its entity
  transactor.composition = { dataSource.dbSource.takeIf { Snapshot.isInSnapshot && !Snapshot.current.readOnly } }
  body(dataSource)
  withContext(Dispatchers.Swing) { transactor.dbState.collect { dataSource.update(it) } }
}
