package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The sections a view and its scrollable area both offer; each forwards to the matching section composable.
 */
open class BaseSections {

    @Composable
    fun basic(padding: PaddingValues, modifier: Modifier = Modifier, content: @Composable () -> Unit) =
        ViewSection(padding, modifier, content)

    @Composable
    fun list(modifier: Modifier = Modifier, content: @Composable () -> Unit) = ViewListSection(modifier, content)

    @Composable
    fun mixed(modifier: Modifier = Modifier, content: @Composable () -> Unit) = ViewMixedSection(modifier, content)
}
