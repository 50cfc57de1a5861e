/*
 * Gathers the layout section composables behind one object, so callers choose a section kind by
 * method name; each method hands its modifier and content to the matching section composable.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

object ViewSectionFactory {

    @Composable
    fun basic(
        padding: PaddingValues,
        modifier: Modifier = Modifier,
        content: @Composable () -> Unit
    ) {
        // Only this variant takes padding, passed positionally ahead of the modifier.
        ViewSection(padding, modifier, content)
    }

    @Composable
    fun list(
        modifier: Modifier = Modifier,
        content: @Composable () -> Unit
    ) {
        ViewListSection(modifier, content)
    }

    @Composable
    fun mixed(
        modifier: Modifier = Modifier,
        content: @Composable () -> Unit
    ) {
        ViewMixedSection(modifier, content)
    }

    @Composable
    fun fill(
        modifier: Modifier = Modifier,
        footer: (@Composable () -> Unit)? = null,
        onFooterToggle: ((Boolean) -> Unit)? = null,
        content: @Composable () -> Unit
    ) {
        // Footer and toggle callback default to null and pass through by name; content is wrapped
        // in a lambda that just invokes it.
        ViewFillSection(modifier, footer = footer, onFooterToggle = onFooterToggle, content = { content() })
    }

}
