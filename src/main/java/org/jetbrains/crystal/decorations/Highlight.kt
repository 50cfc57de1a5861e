package org.jetbrains.crystal.decorations

import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Something on screen that can be asked to highlight itself.
 */
interface HighlightTarget

/**
 * One request to highlight [id]; [token] tells requests apart.
 */
data class HighlightEvent(val id: HighlightTarget, val token: Long)

sealed interface HighlightState {
    data object Idle : HighlightState

    /**
     * [event] waits to be shown; [claimed] once an element has started showing it.
     */
    data class Pending(val event: HighlightEvent, val claimed: Boolean = false) : HighlightState
}

/**
 * Hands highlight requests to the element that shows the requested target.
 */
interface HighlightController {
    val state: StateFlow<HighlightState>
    fun request(target: HighlightTarget)

    /**
     * Takes the pending request with [token] for showing; false when it is gone or already taken.
     */
    fun claim(token: Long): Boolean

    /**
     * Gives back a request that was claimed but not shown.
     */
    fun unclaim(token: Long)

    /**
     * Ends the request with [token] once shown.
     */
    fun clear(token: Long)
}

/**
 * The window a highlight controller serves.
 */
enum class HighlightControllerInstance { MainWindow, Widget }

class HighlightControllerImpl(val instance: HighlightControllerInstance) : HighlightController {
    private val _state = MutableStateFlow<HighlightState>(HighlightState.Idle)
    override val state: StateFlow<HighlightState> = _state.asStateFlow()

    override fun request(target: HighlightTarget) {
        _state.value = HighlightState.Pending(HighlightEvent(target, System.nanoTime()))
    }

    override fun claim(token: Long): Boolean {
        var claimed = false
        _state.update {
            claimed = false
            if (it is HighlightState.Pending && it.event.token == token && !it.claimed) {
                claimed = true
                it.copy(claimed = true)
            } else it
        }
        return claimed
    }

    override fun unclaim(token: Long) {
        _state.update { if (it is HighlightState.Pending && it.event.token == token) it.copy(claimed = false) else it }
    }

    override fun clear(token: Long) {
        _state.update { if (it is HighlightState.Pending && it.event.token == token) HighlightState.Idle else it }
    }
}

/**
 * Debug aid: outlines the element, in a color that goes from green to red as it recomposes more.
 */
fun Modifier.recomposeHighlighter(): Modifier = composed {
    val count = remember { IntArray(1) }
    count[0]++
    val color = lerpColor(Color.Green, Color.Red, (count[0] / 20f).coerceAtMost(1f))
    drawWithContent {
        drawContent()
        drawRect(color, style = Stroke(width = 2f))
    }
}

private fun lerpColor(from: Color, to: Color, fraction: Float) = androidx.compose.ui.graphics.lerp(from, to, fraction)
