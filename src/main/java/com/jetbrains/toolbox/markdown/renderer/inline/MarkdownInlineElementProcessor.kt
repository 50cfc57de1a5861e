package com.jetbrains.toolbox.markdown.renderer.inline

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock
import org.intellij.markdown.IElementType
import org.intellij.markdown.MarkdownElementTypes

/** Inline elements drawn with a text style. */
internal val INLINE_STYLE_ELEMENTS: Set<IElementType> = setOf(MarkdownElementTypes.EMPH, MarkdownElementTypes.STRONG)

/** Turns one kind of inline element (emphasis, code span, link) into rendered text. */
interface MarkdownInlineElementProcessor {
  fun isApplicable(block: MarkdownSkeletonBlock): Boolean

  @Composable
  fun Process(block: MarkdownSkeletonBlock): MarkdownRenderedText

  companion object {
    private val processors: List<MarkdownInlineElementProcessor>
      get() = listOf(MarkdownInlineStyleElementProcessor, MarkdownInlineCodeElementProcessor, MarkdownInlineLinkElementProcessor)

    /**
     * Renders inline [elements] in order: the first processor that applies draws an element; other leaves are
     * plain text and other composites are rendered from their children.
     */
    @Composable
    fun Process(elements: List<MarkdownSkeletonBlock>): MarkdownRenderedText {
      var result = MarkdownRenderedText()
      for (element in elements) {
        val processor = processors.firstOrNull { it.isApplicable(element) }
        val rendered = when {
          processor != null -> processor.Process(element)
          element.children.isEmpty() -> AnnotatedString(element.text.toString()).toMarkdownRenderedText()
          else -> Process(element.children)
        }
        result = result.append(rendered.annotatedString, rendered.inlineTextContent)
      }
      return result
    }
  }
}

/** A processor for the inline elements of the given types. */
abstract class MarkdownInlineElementTypeProcessor(vararg types: IElementType) : MarkdownInlineElementProcessor {
  private val types = types.toSet()

  override fun isApplicable(block: MarkdownSkeletonBlock): Boolean = block.type in types
}
