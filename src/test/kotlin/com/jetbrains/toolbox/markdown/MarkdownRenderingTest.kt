/*
 * Exercises the markdown pipeline from parsing to display. MarkdownSkeleton.parse builds a block
 * tree, and MarkdownCodeFenceUtils splits a code fence into its language, indent and body. The
 * paragraph typing animation bounds the duration and delay of each chunk, the inline processor
 * turns a link into its visible text, and the TextMate engine reuses old highlighting tokens only
 * where the text is unchanged. codeFence is the shared helper that parses text and picks out a
 * CODE_FENCE block.
 */
package com.jetbrains.toolbox.markdown

import androidx.compose.ui.ImageComposeScene
import com.jetbrains.toolbox.common.ai.TextGenerationSpeed
import com.jetbrains.toolbox.common.ai.getCharactersPerSecond
import com.jetbrains.toolbox.common.code.Languages
import com.jetbrains.toolbox.markdown.configuration.MarkdownConfiguration
import com.jetbrains.toolbox.markdown.configuration.MarkdownElementAnimation
import com.jetbrains.toolbox.markdown.renderer.code.MarkdownCodeFenceUtils
import com.jetbrains.toolbox.markdown.renderer.code.higlighting.CodeHighlightingEngine
import com.jetbrains.toolbox.markdown.renderer.code.higlighting.CodeHighlightingToken
import com.jetbrains.toolbox.markdown.renderer.code.higlighting.CodeHighlightingType
import com.jetbrains.toolbox.markdown.renderer.code.higlighting.textmate.TextMateHighlighting
import com.jetbrains.toolbox.markdown.renderer.inline.MarkdownInlineElementProcessor
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeleton
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock
import com.jetbrains.toolbox.markdown.skeleton.childOf
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.MarkdownTokenTypes

class MarkdownRenderingTest {
  /**
   * Walks the parsed tree, remembering a CODE_FENCE block; the visitor answers whether a fence is
   * still missing, and assertNotNull both fails the test when none was seen and narrows the result
   * to non-null.
   */
  private fun codeFence(text: String, finished: Boolean): MarkdownSkeletonBlock {
    var fence: MarkdownSkeletonBlock? = null
    MarkdownSkeleton.parse(text, finished).visit {
      if (it.type == MarkdownElementTypes.CODE_FENCE) fence = it
      fence == null
    }
    return assertNotNull(fence)
  }

  @Test
  fun `a code fence gives its language by alias and its content without the indent`() {
    // The fence is indented by two spaces, so getIndent gives 2 and each body line loses two
    // spaces: "    println(x)" becomes "  println(x)", keeping its indent relative to the first
    // line.
    val fence = codeFence("Intro\n\n  ```kt\n  val x = 1\n    println(x)\n  ```\n", finished = true)

    // "kt" is an alias that findLanguageFromAlias maps to Languages.kotlin.
    val language = assertNotNull(fence.childOf(MarkdownTokenTypes.FENCE_LANG)).text.toString()
    assertEquals(Languages.kotlin, MarkdownCodeFenceUtils.findLanguageFromAlias(language))
    val indent = MarkdownCodeFenceUtils.getIndent(fence)
    assertEquals(2, indent)
    assertEquals("val x = 1\n  println(x)", MarkdownCodeFenceUtils.getContent(indent, fence.children))
  }

  @Test
  fun `a fence at the end of text still arriving is unfinished`() {
    // The closing fence never arrives and the text is marked unfinished, so the fence must report
    // itself as still open.
    assertFalse(codeFence("```python\nprint(1)\n", finished = false).finished)
  }

  @Test
  fun `typing time of a paragraph chunk is held within the configured ranges`() {
    // The 50 ms passed to default is the tick that sets the lower bound checked by delayPer below.
    val typing = MarkdownConfiguration.Animation.default(50.milliseconds).animationForOrFail(MarkdownElementTypes.PARAGRAPH)
    assertIs<MarkdownElementAnimation.Typing>(typing)

    // A stalled model counts as the slowest speed, 20 characters a second: 10 characters take 0.5 s
    assertEquals(0.5.seconds, typing.durationPer("0123456789", TextGenerationSpeed.ZERO))
    // 100 characters at that speed would take 5 s: held to 1 s
    assertEquals(1.seconds, typing.durationPer("x".repeat(100), getCharactersPerSecond(1)))
    // The pause before a chunk is at least one tick
    assertEquals(50.milliseconds, typing.delayPer("", getCharactersPerSecond(1_000)))
  }

  @Test
  fun `an inline link shows its text, not its destination`() {
    val paragraph = MarkdownSkeleton.parse("See [the docs](https://example.org)", true).children.single()
    var shown = ""
    // Process runs inside the scene's content and shown is read after close, so the test relies on
    // the content being composed when the scene is built.
    ImageComposeScene(10, 10) { shown = MarkdownInlineElementProcessor.Process(paragraph.children).annotatedString.text }.close()
    assertEquals("See the docs", shown)
  }

  @Test
  fun `highlighting code that got shorter or changed above its last line keeps no tokens of the old text`() {
    val keyword = CodeHighlightingToken(0..3, CodeHighlightingType.KEYWORD)
    val previous = CodeHighlightingEngine.HighlightedCode(
      "val x = 1\nprintln(x)", Languages.kotlin, listOf(keyword, CodeHighlightingToken(10..17, CodeHighlightingType.FUNCTION_NAME))
    )
    val engine = TextMateHighlighting.create()
    // Cutting the text after its first line drops the token that started at offset 10 and keeps
    // the keyword token before the cut.
    assertEquals(listOf(keyword), engine.highlight(Languages.kotlin, "val x = 1\n", previous).tokens)
    // Removing "val " changes the text from offset 0, so no old token is still valid, and the
    // expected token list is empty.
    assertEquals(listOf(), engine.highlight(Languages.kotlin, "x = 1\nprintln(x)", previous).tokens)
  }
}
