/*
 * Holds a leftover tool's total size and last change time, defaulting to zero size and the distant
 * past.
 */
package com.jetbrains.toolbox.ui.views

import com.jetbrains.toolbox.common.io.FileSize
import kotlinx.datetime.Instant

private data class LeftoverToolInfo(
    val totalSize: FileSize = FileSize.ZERO,
    val lastModifiedAt: Instant = Instant.DISTANT_PAST,
)
