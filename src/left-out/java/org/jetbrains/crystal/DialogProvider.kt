/*
 * Shows a modal popup dialog that fades in and closes on Escape, Enter, a click on the backdrop or
 * a click outside the popup. Each of these paths calls close, which records whether the mouse was
 * used and whether the action was primary, in two shared state holders. A LaunchedEffect keyed on
 * those holders hides the content, waits for the exit animation and then calls onSubmitRequest or
 * onDismissRequest with the matching EventGenerator.
 */
package org.jetbrains.crystal

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.AlertDialogProvider
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.Popup
import kotlinx.coroutines.delay
import com.jetbrains.app.desktop.compose.unit
import org.jetbrains.crystal.testing.LocalTestingEnvironment

class DialogProvider(
    private val onSubmitRequest: (EventGenerator) -> Unit = {},
    private val onDismissRequest: (EventGenerator) -> Unit = {},
) : AlertDialogProvider {

    // Both holders stay null until close runs; the closing effect acts only once both are set.
    private val isMouseGenerator = mutableStateOf<Boolean?>(null)
    private val isPrimaryAction = mutableStateOf<Boolean?>(null)
    // Writing these states recomposes the popup, and the effect keyed on them restarts.
    fun close(withMouse: Boolean, primaryAction: Boolean) {
        isMouseGenerator.value = withMouse
        isPrimaryAction.value = primaryAction
    }
    @Composable
    @Deprecated("Will be removed in 1.5; use the other overload")
    @Suppress("DEPRECATION_ERROR")
    override fun AlertDialog(
        onDismissRequest: () -> Unit,
        content: @Composable () -> Unit,
    ) {
        // Starts false and is set true in an effect, so the enter animation plays when the dialog
        // first appears.
        var visible by remember { mutableStateOf(false) }
        val isTestingEnvironment = LocalTestingEnvironment.current

        val window = LocalApplicationWindow.current
        // For a window width of 1200, the padding is 1200 * 0.33 / 2 = 198 dp on each side.
        val dialogPadding = Dp((window.size.width * 0.33 / 2).toFloat())
        Popup(
                popupPositionProvider = DialogPositionProvider,
            onDismissRequest = { close(true, false) }, // click outside
            onKeyEvent = {
                when {
                    // Escape on key release dismisses through the keyboard, and Enter submits;
                    // returning true marks the key event as handled.
                    it.type == KeyEventType.KeyUp && it.key == Key.Escape -> {
                        close(false, false)
                        true
                    }

                    it.type == KeyEventType.KeyUp && it.key == Key.Enter -> {
                        close(false, true)
                        true
                    }

                    else -> false
                }
            },
            focusable = true,
        ) {
            AnimatedVisibility(
                visible = visible,
                enter = enterAnimation,
                exit = exitAnimation
            ) {
                val source = remember { MutableInteractionSource() }
                Box(
                    Modifier.clickable(
                        source,
                        indication = null,
                    ) {
                        // A click on the backdrop box dismisses the dialog as a mouse action.
                        close(true, false)
                    }
                ) {
                    // Each press change is consumed here, so a press inside the dialog body is
                    // kept from triggering the backdrop's clickable.
                    Box(Modifier.padding(dialogPadding).onPointerEvent(PointerEventType.Press) {
                        it.changes.forEach { it.consume() }
                    }) {
                        Surface(shape = DialogShape(), elevation = 2.unit) {
                            content()
                        }
                    }
                }
            }
            LaunchedEffect(Unit) {
                visible = true
            }
            LaunchedEffect(isMouseGenerator.value, isPrimaryAction.value) {
                val mouse = isMouseGenerator.value
                val primary = isPrimaryAction.value
                if (mouse != null && primary != null) {
                    visible = false
                    // The 75 ms wait lets the exit animation run before the callback; test
                    // environments skip it.
                    if (!isTestingEnvironment) delay(75)
                    // The qualifier selects the constructor callback, because the AlertDialog
                    // parameter with the same name shadows it.
                    val action = if (primary) onSubmitRequest else this@DialogProvider.onDismissRequest
                    action(if (mouse) EventGenerator.Mouse else EventGenerator.Keyboard)
                }
            }
        }
    }
}
