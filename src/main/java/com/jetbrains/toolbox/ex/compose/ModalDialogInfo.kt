/*
 * Holds the settings and content of one dialog, with equality and hashing over all six fields.
 * ComposeModalDialogManager.closePopup removes a record from its list by this equality, so a
 * record with equal fields, including the same lambdas, counts as the same dialog.
 */
package com.jetbrains.toolbox.ex.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize

/**
 * Information about a dialog which gets used by the [ComposeModalDialogManager].
 */
class ModalDialogInfo(
    val size: DpSize,
    val position: DpOffset,
    val closeOnClickOutside: Boolean,
    val onClosed: () -> Unit,
    val onOpened: () -> Unit,
    val content: @Composable (ModalDialogScope.() -> Unit),
) {
    override fun toString(): String =
        "ModalDialogInfo(size=$size, position=$position, closeOnClickOutside=$closeOnClickOutside, " +
            "onClosed=$onClosed, onOpened=$onOpened, content=$content)"

    /**
     * Folds each field's hash in the same order that equals checks them, so equal records hash
     * alike; for example, field hashes 2 then 3 give 2*31+3 = 65.
     */
    override fun hashCode(): Int {
        var result = size.hashCode()
        result = result * 31 + position.hashCode()
        result = result * 31 + closeOnClickOutside.hashCode()
        result = result * 31 + onClosed.hashCode()
        result = result * 31 + onOpened.hashCode()
        result = result * 31 + content.hashCode()
        return result
    }

    /**
     * Checks identity first, then compares field by field and returns false at the first mismatch.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ModalDialogInfo) return false
        if (size != other.size) return false
        if (position != other.position) return false
        if (closeOnClickOutside != other.closeOnClickOutside) return false
        if (onClosed != other.onClosed) return false
        if (onOpened != other.onOpened) return false
        if (content != other.content) return false
        return true
    }
}
