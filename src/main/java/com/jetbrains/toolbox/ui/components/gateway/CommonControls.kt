/*
 * Compose helpers for gateway screens: a shaded code block with selectable monospace text and a
 * copy button that appears on hover, and a bulleted list whose items can carry links. CodeBlock
 * keeps a remembered hover flag that pointer enter and exit events set, and that flag drives the
 * fade of the copy button. The text area reserves an end strip as wide as the button, so the
 * button overlays that strip rather than the code. The List overload converts its argument and
 * delegates to the Array version.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.ui.components.COPY_BUTTON_SIZE
import com.jetbrains.toolbox.ui.components.CopyToClipboardButton
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.islandShape
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

/**
 * Resolved through `current` at composition time, so the block follows the active theme.
 */
private val CODE_BLOCK_BACKGROUND_COLOR: ThemeColor = ThemeColor(
  CrystalPalette.Grays.black6,
  CrystalPalette.Grays.white7
)

@Composable
fun CodeBlock(code: String, codeLabel: String? = null) {
  val defaultCodeBlockModifier = Modifier.background(CODE_BLOCK_BACKGROUND_COLOR.current, islandShape)
  val defaultCodeBlockPadding: TextUnit = 8.sp
  val defaultCodeLabelPadding = PaddingValues(getUnit(0), getUnit(0), getUnit(0), getUnit(1))
  // Converts sp to dp using the current density and font scale, so the padding grows with the text
  // size.
  val blockPadding = with(LocalDensity.current) { defaultCodeBlockPadding.toDp() }
  val defaultCodeBlockTextStyle = TextStyle(
    fontSize = 12.sp,
    fontFamily = FontFamily.Monospace
  )

  // `remember` keeps the hover flag across recompositions, and changing it recomposes the fade
  // below.
  var isHovered by remember { mutableStateOf(false) }
  // The pointer handlers come after the padding, so they fire only for the inner area and not the
  // padded rim.
  val modifier = defaultCodeBlockModifier
    .padding(blockPadding)
    .onPointerEvent(PointerEventType.Enter) { isHovered = true }
    .onPointerEvent(PointerEventType.Exit) { isHovered = false }

  Box(
    modifier
  ) {
    // The minimum height fits the button even for one-line code, and the end padding keeps text
    // clear of it.
    Box(
      modifier = Modifier
        .heightIn(min = COPY_BUTTON_SIZE)
        .padding(end = COPY_BUTTON_SIZE)
    ) {
      Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
      ) {
        if (codeLabel != null) {
          Text(
            text = codeLabel,
            modifier = Modifier.padding(defaultCodeLabelPadding),
            style = TextStyle(
              color = CrystalPalette.General.secondaryText.current
            )
          )
        }

        SelectionContainer {
          Text(
            text = code,
            style = defaultCodeBlockTextStyle
          )
        }
      }
    }

    // Sits in the top-end corner over the reserved strip, and the start padding keeps a gap from
    // the text.
    FadeInOut(
      visible = isHovered,
      modifier = Modifier
        .align(Alignment.TopEnd)
        .padding(start = blockPadding)
    ) {
      CopyToClipboardButton(code, "Copy code to clipboard")
    }
  }
}

@Composable
fun Bulletpoints(bulletpoints: Array<String>) {
  val uriHandler = LocalUriHandler.current
  SpacedColumn(spacing = getUnit(0.25)) {
    bulletpoints.forEach {
      // Each item gets a bullet and two spaces, and clicked links open through the platform URI
      // handler.
      TaggedText(
        text = "\u2022  $it",
        onLinkClick = uriHandler::openUri,
      )
    }
  }
}

@Composable
fun Bulletpoints(bulletpointsList: List<String>) {
  // An empty list gives an empty array, so nothing is drawn inside the column.
  Bulletpoints(bulletpointsList.toTypedArray())
}
