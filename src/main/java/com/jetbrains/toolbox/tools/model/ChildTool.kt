package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.image.internal.ImageId
import okio.Path

/**
 * A further program shipped inside an installed tool, launched from the tool's entry.
 */
data class ChildTool(val title: String, val icon: ImageId?, val executable: Path, val arguments: List<String>)
