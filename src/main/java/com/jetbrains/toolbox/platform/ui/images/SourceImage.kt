/*
 * Models a resolved image that produces a Compose painter and records whether tinting is allowed.
 * Blank paints nothing and never allows tint. The vector and painter variants wrap their content,
 * and their noTint returns a copy with tinting off, or the same instance when it is already off.
 */
package com.jetbrains.toolbox.platform.ui.images

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter

import com.jetbrains.toolbox.platform.ui.images.impl.EmptyPainter

sealed class SourceImage(val allowTint: Boolean) {

    abstract fun noTint(): SourceImage

    @Composable
    abstract fun painter(): Painter

    object Blank : SourceImage(false) {
        override fun noTint(): SourceImage = this

        @Composable
        override fun painter(): Painter = EmptyPainter
    }

    class VectorSourceImage(private val imageVector: ImageVector, allowTint: Boolean) : SourceImage(allowTint) {

        override fun noTint(): SourceImage {
            return if (allowTint) {
                VectorSourceImage(imageVector, false)
            } else {
                this
            }
        }

        /**
         * rememberVectorPainter requires that painter() be called from composition, and it keeps
         * the painter across recompositions.
         */
        @Composable
        override fun painter(): Painter = rememberVectorPainter(imageVector)
    }

    class PainterSourceImage(private val painter: Painter, allowTint: Boolean) : SourceImage(allowTint) {
        override fun noTint(): SourceImage {
            return if (allowTint) {
                PainterSourceImage(painter, false)
            } else {
                this
            }
        }

        @Composable
        override fun painter(): Painter = painter
    }
}
