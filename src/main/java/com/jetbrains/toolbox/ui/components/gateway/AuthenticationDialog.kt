package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.manager.AuthenticationDialogResult
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.components.DialogColors
import com.jetbrains.toolbox.ui.components.PasswordInput
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.DialogCornerRadius
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.animatedBorder
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition
import org.jetbrains.crystal.layout.VSpacer
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * A dialog that asks the user to input a password.
 *
 * @param title the title of the dialog
 * @param body the body text of the dialog
 * @param primaryButton the text for the primary button
 * @param middleButton the text for the middle button
 * @param dismissButton the text for the dismiss button
 * @param modifier the modifier to apply to this layout
 * @param error the error message to display. When null - no error is displayed
 * @param inputRequest a callback to provide the result of the user interaction with the dialog
 */
@Composable
fun AuthenticationDialog(
    title: String,
    body: String,
    primaryButton: String,
    middleButton: String,
    dismissButton: String,
    modifier: Modifier = Modifier,
    error: String? = null,
    inputRequest: ((AuthenticationDialogResult) -> Unit)? = null,
) {
    // With no callback the dialog is inert: every button click does nothing, the primary button is
    // disabled and an animated border is drawn.
    val enabled = inputRequest != null

    // The border fades to red whenever an error is set and back when it clears.
    val borderColor by animateColorAsState(
        targetValue = if (error == null) DialogColors.border else CrystalPalette.Statuses.red.current,
        animationSpec = fastTween()
    )

    // Keyed on title and body: changing either resets the typed password to empty, while a new
    // error keeps it.
    var password by remember(title, body) { mutableStateOf(TextFieldValue("")) }

    // Needed to preserve the error message value during transition
    var errorCache by remember { mutableStateOf(error ?: "") }

    val finalModifier = when {
        enabled -> modifier
        else -> modifier.animatedBorder(cornerRadius = DialogCornerRadius)
    }

    Dialog(
        primaryButton = primaryButton,
        onPrimaryAction = { inputRequest?.invoke(AuthenticationDialogResult.Answer(password.text.trim())) },
        modifier = finalModifier,
        enabled = enabled && password.text.isNotEmpty(),
        middleButton = middleButton,
        onMiddleAction = { inputRequest?.invoke(AuthenticationDialogResult.Skip) },
        dismissButton = dismissButton,
        onDismissAction = { inputRequest?.invoke(AuthenticationDialogResult.Cancel) },
        borderColor = borderColor,
        content = {
            Column {
                Text(title)
                VSpacer(3.unit)
                SecondaryText(body)
                VSpacer(0.75.unit)
                PasswordInput(
                    value = password,
                    modifier = Modifier.testTag(AuthDialogTestTags.passwordInput),
                    0L,
                    onValueChange = { password = it },
                    isError = error != null
                )

                // The message is cached when the error appears and cleared only once it is hidden
                // with no error, so the shrinking text still has something to show.
                FastFadeInOut(
                    visible = error != null,
                    enter = fastVerticalExpandTransition,
                    onAnimationEnd = {
                        if (it && error != null) errorCache = error
                        if (!it && error == null) errorCache = ""
                    },
                    exit = fastVerticalShrinkTransition
                ) {
                    Column {
                        VSpacer(0.5.unit)
                        // While an error is present it wins; during the exit transition error is
                        // already null, so the cached text is shown until the shrink finishes.
                        Text(
                            text = error ?: errorCache,
                            color = CrystalPalette.Statuses.red.current
                        )
                    }
                }
            }
        }
    )
}

/** Test tags of the authentication dialog's parts. */
internal object AuthDialogTestTags {
    const val passwordInput = "AuthenticationDialog.passwordInput"
}
