package com.jetbrains.toolbox.filesystem

import com.jetbrains.toolbox.common.filesystem.WorkingCopy
import okio.Path

/**
 * Working copies: a directory is changed in a copy beside it, and the copy then replaces the
 * original ([applyChanges]) or is thrown away ([discardChanges]).
 */
interface WorkingCopyManager {
  suspend fun create(original: Path, copyContent: Boolean = true): WorkingCopy

  suspend fun register(original: Path, workingCopyPath: Path): WorkingCopy

  suspend fun applyChanges(workingCopy: WorkingCopy, backupPath: Path? = null)

  fun discardChanges(workingCopy: WorkingCopy)

  fun isWorkingCopy(path: Path): Boolean
}
