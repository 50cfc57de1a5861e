@file:JvmName("WindowHeaderContentManagerKt")

package com.jetbrains.app.desktop.compose

import androidx.compose.runtime.compositionLocalOf

/**
 * Has no usable default; reading it outside a provider throws.
 */
internal val LocalWindowHeaderContentManager = compositionLocalOf<WindowHeaderContentManager> {
    error("No WindowHeaderContentManager provided")
}
