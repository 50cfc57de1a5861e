/*
 * Decodes every frame of the codec into bitmaps once per codec. A loop then advances a frame index
 * after each frame's own duration, while the canvas draws the current frame.
 */
package org.jetbrains.crystal.animations

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.compose.ui.graphics.drawscope.scale
import kotlinx.coroutines.delay
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Codec

/**
 * Plays the frames of [gif] in a loop, each for its own duration, scaled by [scaleX] and [scaleY].
 */
@Composable
fun GifAnimation(gif: Codec, scaleX: Float, scaleY: Float, modifier: Modifier = Modifier) {
    val frames = remember(gif) {
        List(gif.frameCount) { index ->
            Bitmap().apply {
                allocPixels(gif.imageInfo)
                gif.readPixels(this, index)
            }.asComposeImageBitmap()
        }
    }
    var frame by remember(gif) { mutableIntStateOf(0) }
    LaunchedEffect(gif) {
        if (frames.size > 1) {
            while (true) {
                // Durations below 20 ms are raised to 20, so a zero-length frame cannot make the
                // loop spin. A single-frame image is never advanced.
                delay(gif.framesInfo[frame].duration.coerceAtLeast(20).toLong())
                frame = (frame + 1) % frames.size
            }
        }
    }
    Canvas(modifier) {
        // Scaling pivots on the top-left corner, so the image grows right and down from the canvas
        // origin.
        frames.getOrNull(frame)?.let { scale(scaleX, scaleY, pivot = Offset.Zero) { drawImage(it) } }
    }
}
