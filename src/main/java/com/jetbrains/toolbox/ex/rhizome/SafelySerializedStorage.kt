package com.jetbrains.toolbox.ex.rhizome

import com.jetbrains.rhizomedb.entities
import fleet.kernel.Durable
import fleet.kernel.StorageKey
import fleet.kernel.change
import fleet.kernel.encodeDurable
import fleet.kernel.loadDurable
import fleet.kernel.transactor
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Loads the durable entities stored under [key] from [file] into the kernel of the calling context, keeps [file]
 * up to date with them while [body] runs (writing at most once per [saveDelay]), and when [body] ends writes them a
 * last time and unloads them. Each write goes to a temporary file first, so [file] always holds a whole snapshot.
 */
@OptIn(FlowPreview::class)
suspend fun <T> withSafelySerializedStorage(
  file: Path,
  key: StorageKey,
  saveDelay: Duration = 1.seconds,
  body: suspend CoroutineScope.() -> T,
): T {
  val transactor = currentCoroutineContext().transactor
  if (file.exists()) {
    val text = file.readText()
    try {
      change { loadDurable(key, text) }
    }
    catch (e: Exception) {
      Logger.warn(e) { "Cannot read the stored entities in $file; starting without them" }
    }
  }
  return try {
    coroutineScope {
      val saver = launch {
        transactor.dbState
          .map { it.encodeDurable(key) }
          .distinctUntilChanged()
          .drop(1)
          .debounce(saveDelay)
          .collect { save(file, it) }
      }
      body().also { saver.cancel() }
    }
  }
  finally {
    save(file, transactor.latest.encodeDurable(key))
    transactor.changeAsync { entities(Durable.storageKeyAttr, key).forEach { it.delete() } }
  }
}

private fun save(file: Path, text: String) {
  try {
    Files.createDirectories(file.toAbsolutePath().parent)
    val temp = file.resolveSibling("${file.fileName}.tmp")
    temp.writeText(text)
    Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
  }
  catch (e: Exception) {
    Logger.error(e) { "Cannot store entities in $file" }
  }
}
