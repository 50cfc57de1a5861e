@file:JvmName("WindowDescriptorKt")

package com.jetbrains.toolbox.ex.compose

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * No default is given. Reading this outside a provider throws.
 */
val LocalWindowDescriptor: ProvidableCompositionLocal<WindowDescriptor> =
    compositionLocalOf<WindowDescriptor> {
        error("No Window Descriptor provided")
    }
