package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.tools.model.DetectedProductInfo
import okio.Path

/**
 * Recognises one kind of tool in a directory; null when the directory holds none of its kind.
 */
interface DetectedToolInfoProvider {
  suspend fun provideFor(pathToScan: Path): DetectedProductInfoAndIcon?
}

data class DetectedProductInfoAndIcon(val productInfo: DetectedProductInfo, val icon: ImageId?)
