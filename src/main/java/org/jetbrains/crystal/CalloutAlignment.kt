/*
 * Maps each callout side to the Compose Alignment that centres it along that edge, for example
 * Start to CenterStart.
 */
package org.jetbrains.crystal

import androidx.compose.ui.Alignment

public enum class CalloutAlignment {
    Top,
    Bottom,
    Start,
    End;

    val alignment: Alignment
        get() {
            return when (this) {
                Top -> Alignment.TopCenter
                Bottom -> Alignment.BottomCenter
                Start -> Alignment.CenterStart
                End -> Alignment.CenterEnd
            }
        }
}
