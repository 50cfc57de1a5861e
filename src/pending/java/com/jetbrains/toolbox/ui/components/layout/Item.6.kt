package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.jetbrains.app.desktop.compose.unit
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette

// Key that links the icon appended in ItemTitle to the map built by getTitleIconContent.
internal const val TITLE_INLINE_CONTENT_TAG = "titleIcon"

private val ItemTitleIconSize = 2.unit

@Composable
fun ItemTitle(
  title: String,
  modifier: Modifier = Modifier,
  description: String? = null,
  displayIcon: Boolean = false,
  iconDescription: String = " ",
  icon: Map<String, InlineTextContent> = emptyMap(),
  titleTextColor: Color = Color.Unspecified,
) {
  val finalTitle = buildAnnotatedString {
    append(title)

    description?.let {
      withStyle(
        MaterialTheme.typography.body2.toSpanStyle().copy(
          color = CrystalPalette.General.secondaryText.current,
          fontWeight = FontWeight.Normal
        )
      ) {
        // The leading space separates the description from the title.
        append(" $it")
      }
    }

    if (displayIcon) {
      // Compose's appendInlineContent rejects empty alternate text, so this check fails early with
      // a clearer message; the default " " passes it.
      require(iconDescription.isNotEmpty()) { "iconDescription cannot be empty" }
      // The icon shows only if the icon map has TITLE_INLINE_CONTENT_TAG, as getTitleIconContent
      // builds it.
      appendInlineContent(TITLE_INLINE_CONTENT_TAG, iconDescription)
    }
  }

  Text(
    text = finalTitle,
    modifier = modifier,
    color = titleTextColor,
    inlineContent = icon,
  )
}

@Composable
fun ItemContentFlow(
  modifier: Modifier = Modifier,
  content: @Composable FlowRowScope.() -> Unit,
) {
  FlowRow(
    modifier = modifier,
    horizontalArrangement = Arrangement.spacedBy(1.unit),
    content = content,
  )
}

fun getTitleIconContent(
  spacer: Dp = 0.75.unit,
  icon: @Composable (iconDescription: String) -> Unit,
): Map<String, InlineTextContent> {
  return mapOf(
    TITLE_INLINE_CONTENT_TAG to InlineTextContent(
      Placeholder(
        width = (spacer.value + ItemTitleIconSize.value).sp,
        height = ItemTitleIconSize.value.sp,
        placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter
      )
    ) {
      // it is the alternate text passed to appendInlineContent, that is, iconDescription.
      icon(it)
    }
  )
}

@Composable
private fun RowScope.ItemSpacedRowContent(
  action: (@Composable RowScope.() -> Unit)?,
  title: @Composable RowScope.() -> Unit,
) {
  Row(
    modifier = Modifier.weight(1f).alignByBaseline(),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top,
  ) {
    CompositionLocalProvider(
      LocalTextStyle provides MaterialTheme.typography.h3,
    ) {
      title()
    }
  }
  // With no action, only the title row is laid out.
  action?.let {
    alignedByBaseline {
      SpacedRow(
        spacing = 0.5.unit,
        verticalAlignment = Alignment.CenterVertically,
        content = it,
      )
    }
  }
}
