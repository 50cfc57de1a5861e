package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.image.internal.ImageId
import okio.Path

/**
 * A tool found on disk; [desktopFile] is the Linux desktop entry that pointed at it, if any.
 */
data class DetectedToolInstance(
  val installationDirectory: Path,
  val productInfo: DetectedProductInfo,
  val icon: ImageId?,
  val desktopFile: Path? = null,
)
