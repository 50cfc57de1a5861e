/*
 * Renders a Markdown code span as one inline placeholder whose content is a rounded, tinted chip
 * holding the code text. Process drops the backtick delimiters and renders the remaining children
 * to annotated text. It measures that text in the code font and sizes a Placeholder from the
 * measurement plus the chip paddings. The chip composable then fills exactly that box. The
 * CodeChip overloads and RunnableCodeChip share one Box wrapper that supplies the background, the
 * compensating top padding and the code text style.
 */
package com.jetbrains.toolbox.markdown.renderer.inline

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.markdown.MarkdownCodeFontStyle
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.MarkdownTokenTypes
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

object MarkdownInlineCodeElementProcessor :
  MarkdownInlineElementTypeProcessor(MarkdownElementTypes.CODE_SPAN) {
  private val ChipBackground = ThemeColor(CrystalPalette.Grays.white53, CrystalPalette.Grays.white12)
  private val ChipHorizontalPadding = 1.dp
  private val ChipTopVerticalPadding = 1.dp
  private val ChipBottomPaddingCompensation = 1.dp
  /**
   * Works out to 2dp, so the chip's bottom inset is twice its top inset.
   */
  private val ChipBottomVerticalPadding = ChipTopVerticalPadding + ChipBottomPaddingCompensation
  /**
   * Space between the run icon and the code text; it is also reserved in the placeholder width
   * when runnable is on.
   */
  private val RunnableChipInnerInterval = getUnit(0.25)
  private val RunnableChipIconSize = getUnit(2)

  @Composable
  override fun Process(block: MarkdownSkeletonBlock): MarkdownRenderedText {
    // The backtick tokens are the span delimiters; removing them leaves only the code content to
    // render and measure.
    val children = block.children.filter {
      it.type != MarkdownTokenTypes.BACKTICK
    }


    // Nested inline content from the children is kept and merged into the result's
    // inlineTextContent below.
    val code = MarkdownInlineElementProcessor.Process(children)

    val textMeasurer = rememberTextMeasurer()
    // Measured with MarkdownCodeFontStyle because CodeChip renders the text with that same style
    // through LocalTextStyle; a different style would make the placeholder misfit the chip.
    val measuredCode = textMeasurer.measure(code.annotatedString, MarkdownCodeFontStyle)

    // Runnable chips are currently disabled
    val runnable = false

    // Placeholder takes sp units, so pixel sizes go px to dp to sp. For example, 40px at density 2
    // gives 20dp, plus 2dp of horizontal padding is 22dp, which is 22sp at font scale 1.
    val density = LocalDensity.current
    // Placeholder covers the measured code plus the chip's paddings
    val runnableChipReserveSpaceWidth = if (runnable) (RunnableChipInnerInterval + RunnableChipIconSize) else 0.dp
    val placeholderWidth =
      with(density) { (measuredCode.size.width.toDp() + ChipHorizontalPadding * 2 + runnableChipReserveSpaceWidth).toSp() }
    // The extra 4dp (1 top, 2 bottom, 1 compensation) equals the vertical padding applied across
    // chipModifier and CodeChip's Box, so the chip height fills the placeholder.
    val placeholderHeight =
      with(density) { (measuredCode.size.height.toDp() + ChipTopVerticalPadding + ChipBottomVerticalPadding + ChipBottomPaddingCompensation).toSp() }

    return MarkdownRenderedText(
      annotatedString = buildAnnotatedString {
        // The id is built from the code text, so identical code spans share one id and one map
        // entry. The plain code string is the alternate text.
        appendInlineContent("inlineCode${code.annotatedString}", code.annotatedString.toString())
      },
      inlineTextContent = code.inlineTextContent + mapOf(
        "inlineCode${code.annotatedString}" to InlineTextContent(
          Placeholder(
            width = placeholderWidth,
            height = placeholderHeight,
            placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter
          )
        ) {
          val chipModifier = Modifier
            .padding(
              start = 0.dp,
              top = ChipTopVerticalPadding,
              end = 0.dp,
              bottom = ChipBottomVerticalPadding
            )
            .width(with(LocalDensity.current) { placeholderWidth.toDp() })
          if (runnable) {
            RunnableCodeChip(
              code = code.annotatedString,
              modifier = chipModifier,
              onClick = {},
            )
          } else {
            CodeChip(code = code.annotatedString, modifier = chipModifier)
          }
        }
      )
    )
  }


  /**
   * Modifiers apply outer to inner: the compensation padding sits outside the background, while
   * the caller's paddings sit inside it and so are tinted.
   */
  @Composable
  fun CodeChip(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
  ) {
    Box(
      modifier = Modifier
        .padding(top = ChipBottomPaddingCompensation)
        .background(ChipBackground.current, RoundedCornerShape(getUnit(0.5)))
        .then(modifier),
      contentAlignment = Alignment.Center,
    ) {
      CompositionLocalProvider(LocalTextStyle provides MarkdownCodeFontStyle) {
        content()
      }
    }
  }

  /**
   * Convenience overload that shows plain annotated code text in the chip.
   */
  @Composable
  fun CodeChip(
    code: AnnotatedString,
    modifier: Modifier = Modifier
  ) {
    CodeChip(modifier = modifier, content = { Text(code) })
  }

  /**
   * Lays the run icon and the code side by side in one chip; onClick fires from the icon button
   * only.
   */
  @Composable
  fun RunnableCodeChip(
    code: AnnotatedString,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
  ) {
    CodeChip(
      modifier = modifier, content = {
        HorizontalZebra(
          spacing = RunnableChipInnerInterval,
          verticalAlignment = Alignment.CenterVertically
        ) {
          TooltipArea(text = "Run code") {
            IconButton(
              icon = GenericImageKeys.chevronRight,
              size = RunnableChipIconSize,
              iconSize = RunnableChipIconSize,
              indication = rememberDefaultIndication(radius = getUnit(0.25)),
              tint = CrystalPalette.Statuses.green.current,
              onClick = onClick
            )
          }
          Text(code)
        }
      },
    )
  }
}
