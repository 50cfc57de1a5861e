/*
 * Chooses between a scrolling column and a plain column, and forwards a vertical scrollable
 * container, both built on the crystal layout library. ScrollableColumn delegates to the library
 * version when scrolling is enabled; otherwise it lays content out in a plain Column with the same
 * paddings. VerticalScrollable passes every argument through unchanged. Both default to zero
 * horizontal padding and DEFAULT_BLINKER_SIZE vertical padding, and both default to TopBlinker and
 * BottomBlinker for the blinker slots.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.jetbrains.app.desktop.compose.unit
import org.jetbrains.crystal.layout.BottomBlinker
import org.jetbrains.crystal.layout.DEFAULT_BLINKER_SIZE
import org.jetbrains.crystal.layout.TopBlinker
import org.jetbrains.crystal.layout.defaultScrollbarPadding

/**
 * The default scrollState is remembered on every composition, even while scrollingEnabled is
 * false.
 */
@Composable
fun ScrollableColumn(
  modifier: Modifier = Modifier,
  paddings: PaddingValues = PaddingValues(horizontal = 0.unit, vertical = DEFAULT_BLINKER_SIZE),
  topBlinker: @Composable BoxScope.(Dp) -> Unit = { TopBlinker(it) },
  bottomBlinker: @Composable BoxScope.(Dp) -> Unit = { BottomBlinker(it) },
  scrollState: ScrollState = rememberScrollState(),
  scrollingEnabled: Boolean = true,
  scrollbarAlwaysVisible: Boolean = false,
  content: @Composable ColumnScope.() -> Unit,
) {
  // With scrolling disabled, scrollState, both blinkers and scrollbarAlwaysVisible are ignored,
  // and only paddings, modifier and content are used.
  if (scrollingEnabled) {
    org.jetbrains.crystal.layout.ScrollableColumn(
      modifier = modifier,
      paddings = paddings,
      topBlinker = topBlinker,
      bottomBlinker = bottomBlinker,
      scrollState = scrollState,
      scrollbarAlwaysVisible = scrollbarAlwaysVisible,
      content = content,
    )
  }
  else {
    // Padding is applied before the caller's modifier, so a background or size set there sits
    // inside the padding. With the defaults, the content is inset by DEFAULT_BLINKER_SIZE at the
    // top and bottom and by 0 at the sides.
    Column(modifier = Modifier.padding(paddings).then(modifier),
           horizontalAlignment = Alignment.Start,
           verticalArrangement = Arrangement.Top,
           content = content)
  }
}

@Composable
fun VerticalScrollable(
  scrollbarAdapter: ScrollbarAdapter,
  modifier: Modifier = Modifier,
  paddings: PaddingValues = PaddingValues(horizontal = 0.unit, vertical = DEFAULT_BLINKER_SIZE),
  topBlinker: @Composable BoxScope.(Dp) -> Unit = { TopBlinker(it) },
  bottomBlinker: @Composable BoxScope.(Dp) -> Unit = { BottomBlinker(it) },
  scrollbarPaddings: PaddingValues = defaultScrollbarPadding,
  scrollbarAlwaysVisible: Boolean = false,
  content: @Composable () -> Unit,
) {
  // The scrollbar adapter is taken from the caller rather than remembered here.
  org.jetbrains.crystal.layout.VerticalScrollable(
    scrollbarAdapter = scrollbarAdapter,
    modifier = modifier,
    paddings = paddings,
    topBlinker = topBlinker,
    bottomBlinker = bottomBlinker,
    scrollbarPaddings = scrollbarPaddings,
    scrollbarAlwaysVisible = scrollbarAlwaysVisible,
    content = content,
  )
}
