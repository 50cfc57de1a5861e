package com.jetbrains.toolbox.ex.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize

/**
 * Keeps track of the modal dialogs which are rendered inside of the given compose scope.
 */
class ComposeModalDialogManager {

    /**
     * Snapshot-backed list, so composables that read dialogs recompose whenever a dialog is added
     * or removed.
     */
    private val _dialogs = mutableStateListOf<ModalDialogInfo>()

    /**
     * List of active dialogs.
     */
    val dialogs: List<ModalDialogInfo> get() = _dialogs

    /**
     * Show a dialog with the given [content].
     *
     * The [content] block has the following lambda terms:
     * - [ModalDialogScope.close]: lambda which closes the dialog.
     *
     * ```kotlin
     * showPopup {
     *     var text by remember { mutableStateOf("") }
     *
     *     Card {
     *         TextField(text, onValueChange = { text = it })
     *         Button(onClick = { close() }) {
     *             Text("Submit")
     *         }
     *     }
     * }
     * ```
     *
     * @param size The size of the dialog.
     * @param position The position of the dialog.
     * @param closeOnClickOutside If the dialog should close upon a click outside
     * @param content The composable contents that goes into the dialog.
     */
    fun showPopup(
        size: DpSize = DpSize.Unspecified,
        position: DpOffset = DpOffset.Unspecified,
        closeOnClickOutside: Boolean = false,
        onClosed: () -> Unit = {},
        onOpened: () -> Unit = {},
        content: @Composable (ModalDialogScope.() -> Unit)
    ) {
        // Appended last, so the list stays in opening order. Nothing prevents the same dialog from
        // being added twice.
        _dialogs.add(
            ModalDialogInfo(
                size,
                position,
                closeOnClickOutside,
                onClosed,
                onOpened,
                content
            )
        )
    }

    /**
     * Removes the first entry equal to info. Equality covers every field, so it need not be the
     * same instance. If nothing matches, nothing happens.
     */
    fun closePopup(info: ModalDialogInfo) {
        _dialogs.remove(info)
    }
}

/**
 * Give access to [ComposeModalDialogManager] to all compose components.
 */
val LocalModalDialogManager: ProvidableCompositionLocal<ComposeModalDialogManager> =
    compositionLocalOf<ComposeModalDialogManager> {
        // Reading this without a provider above it in the composition throws.
        error("No LocalModalDialogManager provided")
    }
