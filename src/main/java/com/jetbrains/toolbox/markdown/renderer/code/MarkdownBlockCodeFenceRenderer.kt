/*
 * Renders a markdown code fence as a rounded panel: a command palette with a copy action on top,
 * then a horizontally scrollable, syntax-highlighted code area. Visit resolves the fence language
 * and builds the de-indented code text once per block. That single string feeds both the clipboard
 * action and the highlighter. While a block is still streaming, its trailing partial line is cut
 * off first, so only whole lines are shown and copied. Language names that match neither a known
 * id nor an alias are registered on the fly rather than rejected.
 */
package com.jetbrains.toolbox.markdown.renderer.code

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.common.code.LanguageId
import com.jetbrains.toolbox.markdown.MarkdownCodeFontStyle
import com.jetbrains.toolbox.markdown.renderer.MarkdownRenderingContext
import com.jetbrains.toolbox.markdown.renderer.animation.MarkdownAnimatedContent
import com.jetbrains.toolbox.markdown.renderer.animation.MarkdownAnimatedElementDescriptor
import com.jetbrains.toolbox.markdown.renderer.animation.MarkdownAnimatedText
import com.jetbrains.toolbox.markdown.renderer.block.MarkdownBlockElementRenderer
import com.jetbrains.toolbox.markdown.renderer.code.higlighting.HighlightText
import com.jetbrains.toolbox.markdown.renderer.code.higlighting.LocalCodeHighlightingEngine
import com.jetbrains.toolbox.markdown.renderer.code.higlighting.LocalTheme
import com.jetbrains.toolbox.markdown.renderer.inline.toMarkdownRenderedText
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock
import com.jetbrains.toolbox.markdown.skeleton.childOf
import com.jetbrains.toolbox.markdown.skeleton.childrenNotOf
import com.jetbrains.toolbox.markdown.skeleton.rangeOrFail
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.MarkdownTokenTypes
import com.jetbrains.toolbox.ui.components.gateway.LocalIslandColor
import org.jetbrains.crystal.LocalSmoothScrollingDirection
import org.jetbrains.crystal.SmoothScrollingDirection
import org.jetbrains.crystal.theme.CrystalPalette
import com.jetbrains.toolbox.common.code.LanguageManager
import com.jetbrains.toolbox.common.code.Languages
import org.tinylog.Logger

object MarkdownBlockCodeFenceRenderer :
    MarkdownBlockElementRenderer(MarkdownElementTypes.CODE_FENCE) {

    @Composable
    override fun Visit(
        block: MarkdownSkeletonBlock,
        context: MarkdownRenderingContext
    ) {
        // The `!!` requires every fence block to carry a start token; a block without one throws
        // here. The start token also serves as the key for the surrounding animation.
        val start = block.childOf(MarkdownTokenTypes.CODE_FENCE_START)!!
        // These children, together with the indent, are what getContent turns into the code text;
        // only the two fence markers are left out.
        val content = block.childrenNotOf(MarkdownTokenTypes.CODE_FENCE_START, MarkdownTokenTypes.CODE_FENCE_END)

        MarkdownAnimatedContent(MarkdownAnimatedElementDescriptor(start), context) {
            // Keyed on block, so the language lookup, the content building and the trimming run
            // again only when a different block value arrives.
            val (languageId, code) = remember(block) {
                val languageId = getLanguageId(block)
                val indent = MarkdownCodeFenceUtils.getIndent(block)

                // While the block is still streaming, its last line may be incomplete
                languageId to MarkdownCodeFenceUtils
                    .getContent(indent, content)
                    .dropLastLineIf { !block.finished }
            }

            Column(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(1.unit)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                DisableSelection {
                    val clipboard = LocalClipboardManager.current

                    MarkdownCodeFenceCommandPalette(
                        languageId
                    ) {
                        // Copies exactly the trimmed string that is highlighted, so a streaming
                        // block's incomplete last line never reaches the clipboard.
                        clipboard.setText(AnnotatedString.Builder(code).toAnnotatedString())
                    }
                }

                // Horizontal scrolling is switched off only when the enclosing smooth-scrolling
                // direction is Vertical; any other direction leaves it enabled.
                val smoothScrollingDirection = LocalSmoothScrollingDirection.current
                val modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(
                        rememberScrollState(0),
                        enabled = smoothScrollingDirection != SmoothScrollingDirection.Vertical
                    )

                Row(
                    modifier
                        .background(LocalIslandColor.current.current)
                        .padding(
                            start = 1.5.unit,
                            top = 0.75.unit,
                            end = 1.5.unit,
                            bottom = 1.5.unit
                        ),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    CompositionLocalProvider(
                        LocalTextStyle provides MarkdownCodeFontStyle,
                    ) {
                        val engine = LocalCodeHighlightingEngine.current
                        val theme = LocalTheme.current
                        // HighlightText is called before the emptiness check, so it runs on every
                        // composition, even for a fence with no content children.
                        val highlightedText = HighlightText(languageId, code, engine, theme)
                        // With no content children nothing is drawn, and rangeOrFail below is
                        // never called on an empty list.
                        if (content.isEmpty()) {
                            return@CompositionLocalProvider
                        }
                        // The descriptor ties the animation to the content's source range and
                        // passes the block's finished flag, and the highlighted spans are tinted
                        // with the palette's primary text colour.
                        MarkdownAnimatedText(
                            MarkdownAnimatedElementDescriptor(
                                content.rangeOrFail(),
                                MarkdownTokenTypes.CODE_FENCE_CONTENT,
                                block.finished,
                            ),
                            context,
                            highlightedText
                                .toMarkdownRenderedText()
                                .color(CrystalPalette.General.primaryText.current),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Returns the text up to and including its last newline, for example "a\nb" becomes "a\n" and
 * "a\n" stays "a\n". Text with no newline at all becomes "", and a false condition returns the
 * string unchanged.
 */
private fun String.dropLastLineIf(condition: () -> Boolean): String {
    if (!condition()) return this
    for (index in this.indices.reversed()) {
        val char = this[index]
        if (char == '\n') {
            return this.substring(0, index + 1)
        }
    }
    return ""
}

/**
 * Resolution order: a missing FENCE_LANG token gives Languages.text, then an exact LanguageManager
 * lookup, then an alias match. As a last step the name itself is registered, so a fence tagged
 * "foo" with no match returns a freshly registered id.
 */
private fun getLanguageId(block: MarkdownSkeletonBlock): LanguageId {
    val name = block.childOf(MarkdownTokenTypes.FENCE_LANG)?.text?.toString()
    if (name == null) {
        Logger.trace { "No language provided in code fence" }
        return Languages.text
    }

    return LanguageManager.getLanguageId(name)
        ?: MarkdownCodeFenceUtils.findLanguageFromAlias(name)
        ?: run {
            Logger.debug { "Unknown language, registering '$name'" }
            LanguageManager.registerLanguage(name)
        }
}
