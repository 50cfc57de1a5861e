/*
 * Renders a markdown skeleton tree as Compose UI with a caret state shared by the tracker and the
 * block renderer.
 */
package com.jetbrains.toolbox.markdown

import androidx.compose.foundation.layout.Box
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.common.ai.TextGenerationSpeed
import com.jetbrains.toolbox.markdown.configuration.MarkdownConfiguration
import com.jetbrains.toolbox.markdown.renderer.MarkdownRenderingContext
import com.jetbrains.toolbox.markdown.renderer.animation.caret.MarkdownCaret
import com.jetbrains.toolbox.markdown.renderer.animation.caret.MarkdownCaretTracker
import com.jetbrains.toolbox.markdown.renderer.block.MarkdownBlockRenderer
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock

@Composable
fun MarkdownText(root: MarkdownSkeletonBlock, speed: TextGenerationSpeed, configuration: MarkdownConfiguration) {
    // Remembered so the caret position survives recomposition; it starts at INITIAL only on first
    // composition.
    val caret = remember { mutableStateOf(MarkdownCaret.INITIAL) }
    // Rebuilt on each recomposition but wraps the same remembered caret state, so the tracker and
    // renderer see one caret.
    val context = MarkdownRenderingContext(configuration, speed, caret)

    // Makes the paragraph style the default text style for everything rendered below.
    CompositionLocalProvider(LocalTextStyle provides MarkdownParagraphTextStyle) {
        Box {
            MarkdownCaretTracker.Install(context, root)
            MarkdownBlockRenderer.Default.Visit(root, context)
        }
    }
}
