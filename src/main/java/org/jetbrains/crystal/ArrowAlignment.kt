package org.jetbrains.crystal

import androidx.compose.ui.Alignment

enum class ArrowAlignment {
    /** Align arrow to the start of the edge */
    Start,

    /** Align arrow to the center of the edge */
    Center,

    /** Align arrow to the end of the edge */
    End;

    /**
     * Start maps to Start horizontally and Top vertically, End maps to End and Bottom, and Center
     * centers on either axis.
     */
    val horizontalAlignment: Alignment.Horizontal
        get() = when (this) {
            Start -> Alignment.Start
            Center -> Alignment.CenterHorizontally
            End -> Alignment.End
        }

    val verticalAlignment: Alignment.Vertical
        get() = when (this) {
            Start -> Alignment.Top
            Center -> Alignment.CenterVertically
            End -> Alignment.Bottom
        }
}
