@file:JvmName("WindowHeaderContentManagerKt")

package com.jetbrains.toolbox.ex.compose

import androidx.compose.runtime.compositionLocalOf

/**
 * Reading this without a provider throws.
 */
val LocalWindowHeaderContentManager = compositionLocalOf<WindowHeaderContentManager> {
    error("No WindowHeaderContentManager provided")
}
