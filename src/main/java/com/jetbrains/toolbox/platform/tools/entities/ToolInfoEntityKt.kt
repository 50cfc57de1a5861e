@file:JvmName("ToolInfoEntityKt")

package com.jetbrains.toolbox.platform.tools.entities

import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.toolInstallRequest
import com.jetbrains.toolbox.platform.tools.entities.requests.toolUpdateRequest

/**
 * A tool is idle only when neither an update request nor an install request exists for it.
 */
val ToolInfoEntity.isIdle
  get() = toolUpdateRequest() == null && toolInstallRequest() == null
