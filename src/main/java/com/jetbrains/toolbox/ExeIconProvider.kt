package com.jetbrains.toolbox

import com.jetbrains.toolbox.platform.image.internal.ImageId
import okio.Path

/** The icon of a Windows executable, cached as an image the UI can show; null when it cannot be read. */
interface ExeIconProvider {
    suspend fun getExeIcon(executable: Path): ImageId?
}
