package org.jetbrains.crystal.layout

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import com.jetbrains.app.desktop.compose.unit

val defaultScrollbarPadding: PaddingValues = PaddingValues(top = 0.5.unit, end = 0.25.unit, bottom = 0.5.unit)

/**
 * What a scrolling column tells the elements inside it: its size, where a point of the window
 * lies in it, and a way to scroll it.
 */
interface ScrollableContext {
    val size: IntSize
    fun positionInScrollable(positionInWindow: Offset): Offset
    suspend fun scrollBy(value: Float): Float
}

class ScrollableContextImpl(
    override var size: IntSize,
    var positionInWindow: Offset,
    private val scrollState: ScrollState,
) : ScrollableContext {
    override fun positionInScrollable(positionInWindow: Offset): Offset = positionInWindow - this.positionInWindow

    override suspend fun scrollBy(value: Float): Float = scrollState.scrollBy(value)
}

/**
 * A scrollbar that fades in while [isVisible] (to at least [minAlpha]) over [adaptionDuration]
 * seconds.
 */
@Composable
fun VerticalScrollbar(
    isVisible: Boolean,
    adapter: ScrollbarAdapter,
    modifier: Modifier = Modifier,
    minAlpha: Float = 0f,
    padding: PaddingValues = defaultScrollbarPadding,
    adaptionDuration: Float = 0.2f,
) {
    val alpha by animateFloatAsState(if (isVisible) 1f else minAlpha, tween((adaptionDuration * 1000).toInt()))
    androidx.compose.foundation.VerticalScrollbar(adapter, modifier.padding(padding).fillMaxHeight().alpha(alpha))
}

/**
 * Content that scrolls vertically once it is taller than the room it is given.
 */
@Composable
fun VerticalScrollableLayout(
    modifier: Modifier = Modifier,
    scrollState: ScrollState = rememberScrollState(),
    content: @Composable () -> Unit,
) {
    VerticalScrollable(rememberScrollbarAdapter(scrollState), modifier) {
        Box(Modifier.verticalScroll(scrollState)) { content() }
    }
}
