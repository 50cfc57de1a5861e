package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.runtime.Stable
import kotlinx.coroutines.flow.StateFlow

/**
 * Sealed, so every implementation sits in this module. isValid gives a flow so the card re-renders
 * when validity changes.
 */
@Stable
public sealed interface CustomServerCardViewModel {
    public fun isValid(): StateFlow<Boolean>
}
