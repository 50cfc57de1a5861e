/*
 * Builds padding for clickable elements. The horizontal sides reuse the start and end of
 * defaultSelectAnchorPadding, resolved for the current layout direction. The top and bottom are
 * fixed at half a unit.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.layout

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalLayoutDirection
import com.jetbrains.app.desktop.compose.unit
import org.jetbrains.crystal.defaultSelectAnchorPadding

val DefaultClickablePadding: PaddingValues
    @Composable
    get() = run {
        // Reading the direction here lets right-to-left layouts swap start and end correctly, and
        // the padding is rebuilt on every read.
        val layoutDirection = LocalLayoutDirection.current
        PaddingValues(
            start = defaultSelectAnchorPadding.calculateStartPadding(layoutDirection),
            top = 0.5.unit,
            end = defaultSelectAnchorPadding.calculateEndPadding(layoutDirection),
            bottom = 0.5.unit
        )
    }
