/*
 * Turns an executable's icon into a cached image whose id is "exe:" followed by the path. The icon
 * is extracted on the IO dispatcher inside the cache's loader, and only Windows yields an icon.
 * The id is returned when cacheImage reports true, otherwise null.
 */
package com.jetbrains.toolbox

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.platform.image.internal.ImageCache
import com.jetbrains.toolbox.platform.image.internal.ImageData
import com.jetbrains.toolbox.platform.image.internal.ImageId

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okio.Path

class ExeIconProviderImpl(private val imageCache: ImageCache) : ExeIconProvider {
  override suspend fun getExeIcon(executable: Path): ImageId? = imageCache.exeIcon(executable)
}

private suspend fun ImageCache.exeIcon(executable: Path): ImageId? {
  val imageId = ImageId("exe:$executable")
  // The loader runs under Dispatchers.IO, so icon extraction does not block the caller's
  // dispatcher.
  return if (cacheImage(imageId) { withContext(Dispatchers.IO) { loadExeIcon(executable) } }) {
    imageId
  } else {
    null
  }
}

/** The executable's own icon; only Windows executables carry one. */
private fun loadExeIcon(executable: Path): ImageData? =
  if (Os.isWindows()) Win32Integration.extractIcon(executable.toFile()) else null
