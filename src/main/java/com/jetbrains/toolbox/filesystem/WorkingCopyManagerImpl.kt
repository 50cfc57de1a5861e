package com.jetbrains.toolbox.filesystem

import com.jetbrains.toolbox.common.filesystem.WorkingCopy
import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.common.io.safeAtomicMove
import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.manager.CacheManager
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.FileSystem
import okio.Path
import org.jetbrains.annotations.VisibleForTesting

/**
 * A naive implementation of the [WorkingCopyManager].
 * It keeps track of all working copies; every working copy is placed in a randomly
 * generated subdirectory next to its original.
 */
@VisibleForTesting
class WorkingCopyManagerImpl(
  private val fileSystem: FileSystem,
  private val cacheManager: CacheManager<List<WorkingCopy>>,
  private val coroutineScope: CoroutineScope
) : WorkingCopyManager {

  /**
   * Guards registration and deregistration of entries in [existingCopies].
   */
  private val lock = Mutex()

  private val existingCopies = cacheManager.cache
  /**
   * Copies still held in the cache are discarded at startup. Each discard runs in the background,
   * so entries may stay listed briefly.
   */
  init {
    existingCopies.value.forEach(::discardChanges)
  }

  override suspend fun create(original: Path, copyContent: Boolean): WorkingCopy {
    val workingCopy: WorkingCopy = chooseAndRegisterSuitablePath(original)

    if (copyContent) {
      if (fileSystem.exists(original)) {
        fileSystem.copyRecursively(original, workingCopy.path)
      }
      else {
        fileSystem.createDirectories(workingCopy.path)
      }
    }
    return workingCopy
  }

  override suspend fun register(original: Path, workingCopyPath: Path): WorkingCopy {
    val workingCopy = WorkingCopy(original, workingCopyPath)

    lock.withLock {
      registerUnsafe(workingCopy)
    }

    return workingCopy
  }

  /**
   * Caller must hold lock, so the free-path check and the registration happen as one step.
   */
  private fun registerUnsafe(workingCopy: WorkingCopy) {
    existingCopies.update { currList -> currList + workingCopy }
  }

  override suspend fun applyChanges(workingCopy: WorkingCopy, backupPath: Path?) {
    val discardedWorkingCopy: WorkingCopy? =
      if (fileSystem.exists(workingCopy.original)) {
        chooseAndRegisterSuitablePath(workingCopy.original)
      }
      else null

    /*
    move the original to the location of the discarded copy,
    then move the working copy (if it exists) into the place of the original path.

    The discarded original is afterwards backed up if backupPath is set,
    otherwise it is deleted.
     */
    discardedWorkingCopy?.let(
      // discard the original file path, but keep it around, so we can back it up if needed
    ) { fileSystem.atomicMove(workingCopy.original, it.path) }
    // Without content the working copy may never have been created. The original is then only
    // moved aside, and nothing replaces it.
    if (fileSystem.exists(workingCopy.path)) {
      fileSystem.atomicMove(workingCopy.path, workingCopy.original)
    }

    // Removes the random subdirectory, which is empty after the move.
    workingCopy.path.parent?.let { fileSystem.delete(it) }
    deregister(workingCopy)

    discardedWorkingCopy?.let {
      if (backupPath != null) {
        // The backup runs in the background, so this returns before it finishes. The discarded
        // copy stays registered until then.
        coroutineScope.launch {
          fileSystem.safeAtomicMove(it.path, backupPath)
          it.path.parent?.let(fileSystem::delete)
          deregister(it)
        }
      }
      else {
        discardChanges(it)
      }
    }
  }

  override fun discardChanges(workingCopy: WorkingCopy) {
    coroutineScope.launch {
      fileSystem.deleteRecursively(workingCopy.path)
      workingCopy.path.parent?.let { fileSystem.delete(it) }
      deregister(workingCopy)
    }
  }

  /**
   * True for a working copy path and for anything beneath it.
   */
  override fun isWorkingCopy(path: Path) =
    existingCopies.value.any { it.path.contains(path) }

  private suspend fun deregister(workingCopy: WorkingCopy) = lock.withLock {
    existingCopies.update { currList ->
        currList - workingCopy
      }
  }

  private suspend fun chooseAndRegisterSuitablePath(original: Path): WorkingCopy {
    val parent = original.parent ?: error("Cannot create a working copy for root directory '$original'")
    val filename = original.name

    // retry with a new random subdirectory until an unused path is found
    while (true) {
      // The lock makes the check and the registration atomic. A taken path yields null, and the
      // loop tries a new random name.
      return lock.withLock {
        val generatedPath = parent.resolve(Uuid.random().toString()).resolve(filename)
        if (!fileSystem.exists(generatedPath) && !existingCopies.value.any { it.path == generatedPath }) {
          // Only the random subdirectory is created; the copy path itself is left absent.
          fileSystem.createDirectories(generatedPath.parent!!)

          val workingCopy = WorkingCopy(original, generatedPath)
          registerUnsafe(workingCopy)
          workingCopy
        }
        else null
      } ?: continue
    }
  }
}
