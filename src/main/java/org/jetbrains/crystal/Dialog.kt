/*
 * Builds a modal dialog on top of the Compose window Dialog: a rounded, shadowed surface as wide
 * as the current window, holding an optional bold title, a scrollable content area, a row of up to
 * three buttons and an optional footer. Each handler is wrapped with rememberUpdatedState and
 * invoked with an EventGenerator that tells whether the mouse or the keyboard triggered it.
 * Clicking outside never closes the dialog; the dismiss request, Escape and the dismiss button all
 * go to onDismissAction.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.jetbrains.app.desktop.compose.LocalWindowDescriptor
import com.jetbrains.app.desktop.compose.getUnit

import org.jetbrains.crystal.decorations.keyboardActions
import org.jetbrains.crystal.layout.VerticalScrollableLayout
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

/**
 * Evaluated once when the file's top-level properties are initialized, so every dialog shares this
 * radius.
 */
val DialogCornerRadius = getUnit(1.25)

/**
 * Keeps the theme's medium shape type but overrides all four corners with DialogCornerRadius, so
 * the shadow and the surface get identical corners.
 */
@Composable
fun DialogShape(): CornerBasedShape = MaterialTheme.shapes.medium.copy(
    topStart = CornerSize(DialogCornerRadius),
    topEnd = CornerSize(DialogCornerRadius),
    bottomStart = CornerSize(DialogCornerRadius),
    bottomEnd = CornerSize(DialogCornerRadius)
)

/**
 * Two palette grays; the Dialog default parameter picks one through current when it composes.
 */
val dialogSkrimColor: ThemeColor = ThemeColor(
    CrystalPalette.Grays.black28,
    CrystalPalette.Grays.black60,
)

/**
 * Dialog.
 *
 * @param primaryButton primary button text
 * @param onPrimaryAction primary button handlers
 * @param modifier modifier for a root surface
 * @param enabled set as enabled
 * @param danger set as destructive
 * @param backgroundColor dialog background color
 * @param contentColor dialog content color
 * @param skrimColor skrim color that indicates that popup is out of focus
 * @param middleButton middle button text
 * @param onMiddleAction middle button handlers
 * @param dismissButton dismiss (secondary) button text
 * @param onDismissAction dismiss (secondary) button handlers
 * @param titleContent optional slot for a content that displays title
 * @param footerContent optional slot for a content that displays additional content underneath controls row
 * @param content composable block for a dialog contents
 */
@Composable
fun Dialog(
    primaryButton: String,
    onPrimaryAction: (EventGenerator) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    danger: Boolean = false,
    backgroundColor: Color = CrystalPalette.General.popupBackground.current,
    contentColor: Color = CrystalPalette.General.primaryText.current,
    skrimColor: Color = dialogSkrimColor.current,
    middleButton: String? = null,
    onMiddleAction: (EventGenerator) -> Unit = {},
    dismissButton: String? = null,
    onDismissAction: (EventGenerator) -> Unit = {},
    titleContent: @Composable (() -> Unit)? = null,
    footerContent: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // Each handler is kept in updated state, and the remember calls below are keyed on these
    // values, so their lambdas are rebuilt whenever the caller passes a new handler.
    val onPrimaryActionUpdated by rememberUpdatedState(onPrimaryAction)
    val onDismissActionUpdated by rememberUpdatedState(onDismissAction)
    val onMiddleActionUpdated by rememberUpdatedState(onMiddleAction)
    // Window size drives both the dialog width and the height cap of the scrollable content.
    val windowsSize = LocalWindowDescriptor.current.size

    // Dismiss requests from the window layer are reported as Mouse, while Escape, handled on the
    // surface below, reports Keyboard.
    Dialog(onDismissRequest = remember(onDismissActionUpdated) {
        { onDismissActionUpdated(EventGenerator.Mouse) }
    }, DialogProperties(dismissOnClickOutside = false, scrimColor = skrimColor)) {
        // Enter runs the primary action only while enabled is true, matching the disabled primary
        // button; Escape ignores enabled.
        Surface(
            modifier = modifier
                .keyboardActions(
                    onEnter = remember(onPrimaryActionUpdated, enabled) { { if (enabled) onPrimaryActionUpdated(EventGenerator.Keyboard) } },
                    onEscape = remember(onDismissActionUpdated) { { onDismissActionUpdated(EventGenerator.Keyboard) } }
                )
                .width(windowsSize.width)
                .shadow(
                    elevation = getUnit(1.25),
                    shape = DialogShape()
                ),
            shape = DialogShape(),
            color = backgroundColor,
            contentColor = contentColor
        ) {
            // Outer column: title, scrollable content, then the controls block, separated by the
            // larger spacing.
            VerticalZebra(
                spacing = getUnit(1.5), modifier = Modifier.padding(getUnit(2.75))
            ) {
                if (titleContent != null) {
                    // The title inherits a bold body1 style unless it sets its own.
                    CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body1.copy(fontWeight = FontWeight.Bold)) {
                        titleContent()
                    }
                }

                // Fixed at full opacity so content is not dimmed by a LocalContentAlpha provided
                // higher up.
                val scrollContentAlpha = 1f
                // Content height is capped at 60% of the window; for an 800-unit-tall window
                // content stops at 480 and scrolls beyond that, keeping the buttons visible.
                VerticalScrollableLayout(
                    modifier = Modifier.fillMaxWidth().requiredHeightIn(max = windowsSize.height * 0.6f)
                ) {
                    CompositionLocalProvider(LocalContentAlpha provides scrollContentAlpha) {
                        content()
                    }
                }

                VerticalZebra(
                    spacing = getUnit(1), modifier = Modifier.padding(top = getUnit(1))
                ) {
                    // Buttons appear as primary, middle, dismiss; each optional button brings its
                    // own leading spacer, so gaps occur only between buttons that are present.
                    Row {
                        Button(
                            textContent = primaryButton,
                            modifier = Modifier.testTag(DialogTestTags.primaryButton),
                            enabled = enabled,
                            primary = true,
                            danger = danger,
                            onClick = remember(onPrimaryActionUpdated) { { onPrimaryActionUpdated(EventGenerator.Mouse) } })
                        // The middle button has no test tag and takes no enabled flag, so it stays
                        // clickable even when enabled is false.
                        if (middleButton != null) {
                            Spacer(modifier = Modifier.width(getUnit(1)))
                            Button(
                                textContent = middleButton,
                                text = true,
                                onClick = remember(onMiddleActionUpdated) { { onMiddleActionUpdated(EventGenerator.Mouse) } })
                        }
                        // Clicking this button reports Mouse to the same handler that Escape and
                        // the dismiss request use.
                        if (dismissButton != null) {
                            Spacer(modifier = Modifier.width(getUnit(1)))
                            Button(
                                textContent = dismissButton,
                                modifier = Modifier.testTag(DialogTestTags.secondaryButton),
                                text = true,
                                onClick = remember(onDismissActionUpdated) { { onDismissActionUpdated(EventGenerator.Mouse) } })
                        }
                    }

                    // The footer sits under the button row in the inner column and defaults to
                    // body2 text.
                    if (footerContent != null) {
                        CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
                            footerContent()
                        }
                    }
                }
            }
        }
    }
}

/**
 * Test tags of a [Dialog]'s buttons.
 */
object DialogTestTags {
    /**
     * Applied to the primary and dismiss buttons so tests can find them; the middle button has no
     * tag.
     */
    const val primaryButton = "DialogPrimaryButton"
    const val secondaryButton = "DialogSecondaryButton"
}
