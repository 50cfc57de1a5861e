/*
 * Three badge styles, reached as IconBadge.Progress, IconBadge.Active and IconBadge.Error, share
 * one default size. Progress hands off to GatewayAwareLoader. Active and Error draw a round dot at
 * an exact size, filled with a color read through `.current` while composing, and tagged
 * "IconBadge" for tests.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.ui.components.CONNECTION_ACTIVE_COLOR
import com.jetbrains.toolbox.ui.components.CONNECTION_ERROR_COLOR
import com.jetbrains.toolbox.ui.components.GatewayAwareLoader
import org.jetbrains.crystal.decorations.roundShape
import com.jetbrains.app.desktop.compose.unit

/**
 * Represents a badge with a different color and state
 */
class IconBadge {

    companion object {

        /**
         * Default for the size parameter of all three badges, so they match unless a caller
         * overrides it.
         */
        val DefaultSize: Dp = 1.5.unit

        /**
         * Represents the badge of an in-progress state.
         */
        @Composable
        fun Progress(modifier: Modifier = Modifier, size: Dp = DefaultSize) {
            // The modifier is passed by position and the size by name; unlike the other two
            // badges, no test tag is added here.
            GatewayAwareLoader(modifier, size = size)
        }

        /**
         * Represents the badge for an active state
         */
        @Composable
        fun Active(modifier: Modifier = Modifier, size: Dp = DefaultSize) {
            // The caller's modifier comes last, after requiredSize, so any size in it is bound by
            // the required size and cannot change the dot's drawn size.
            Box(
                modifier = Modifier
                    .requiredSize(size)
                    .background(CONNECTION_ACTIVE_COLOR.current, roundShape)
                    .testTag("IconBadge")
                    .then(modifier)
            )
        }

        /**
         * Represents the badge for an error state
         */
        @Composable
        fun Error(modifier: Modifier = Modifier, size: Dp = DefaultSize) {
            // Same chain as Active with only the color changed, so both share the "IconBadge" tag
            // and a test cannot tell them apart by tag alone.
            Box(
                modifier = Modifier
                    .requiredSize(size)
                    .background(CONNECTION_ERROR_COLOR.current, roundShape)
                    .testTag("IconBadge")
                    .then(modifier)
            )
        }

    }
}
