/*
 * Builds a vertically scrolling column with a scrollbar that shows on hover, and passes scroll
 * data down to its content. ScrollableColumn either lays out a plain padded Column or wraps the
 * content in VerticalScrollable. The outer box's layout callback records its bounds and position,
 * and the content reads the scroll state and rectangle through composition locals. Nested
 * modifiers can read the ScrollableContext through a modifier local. ScrollableColumnBlinkers
 * keeps reassignable lambdas that forward a height to TopBlinker or BottomBlinker.
 */
package org.jetbrains.crystal.layout

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.modifier.ProvidableModifierLocal
import androidx.compose.ui.modifier.modifierLocalOf
import androidx.compose.ui.modifier.modifierLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import com.jetbrains.app.desktop.compose.getUnit
import org.jetbrains.crystal.decorations.hoverable

/**
 * Defaults to null when no scrolling ScrollableColumn provides a context, so readers must handle
 * null.
 */
val ModifierLocalScrollableContext = modifierLocalOf<ScrollableContext?> { null }

/**
 * Stays null outside the scrolling branch of ScrollableColumn, including when scrollingEnabled is
 * false.
 */
internal val LocalVerticalScrollableState = compositionLocalOf<ScrollState?> { null }

/**
 * Rect.Zero outside a scrolling ScrollableColumn; inside, it holds the outer box's bounds in root
 * coordinates.
 */
val LocalVerticalScrollableRect = compositionLocalOf<Rect> { Rect.Zero }

/** The visible rectangle of the scrolling column around the content (the same local under the name some callers use). */
val LocalVerticalScrollableContentRect: ProvidableCompositionLocal<Rect> get() = LocalVerticalScrollableRect

/**
 * Both property names compile to the getter getLocalVerticalScrollableContentRect, so this one is
 * renamed on the JVM to avoid a signature clash.
 */
@get:JvmName("getLocalVerticalScrollableContentRectAlias")
val localVerticalScrollableContentRect: ProvidableCompositionLocal<Rect> get() = LocalVerticalScrollableRect

/**
 * PaddingValues(horizontal, vertical) here puts the same value on all four sides.
 */
val defaultScrollablePadding = PaddingValues(getUnit(1), getUnit(1))

@Composable
fun ScrollableColumn(
    modifier: Modifier = Modifier,
    padding: PaddingValues = defaultScrollablePadding,
    contentModifier: Modifier = Modifier,
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    scrollbarPadding: PaddingValues = defaultScrollbarPadding,
    scrollState: ScrollState = rememberScrollState(),
    scrollingEnabled: Boolean = true,
    scrollbarAlwaysVisible: Boolean = false,
    content: @Composable ColumnScope.() -> Unit
) {
    // With scrolling off, all four paddings become layout padding and no scrollbar, context or
    // locals are provided.
    if (!scrollingEnabled) {
        Column(modifier.padding(padding).fillMaxSize(), verticalArrangement, content = content)
    } else {
        // Keyed on scrollState so a new state gets a new context; the size and position are then
        // updated in place on each layout pass.
        val scrollableContext = remember(scrollState) {
            ScrollableContextImpl(IntSize.Zero, Offset.Unspecified, scrollState)
        }
        // Read inside CompositionLocalProvider below, so each new bounds value recomposes the
        // content with the updated rectangle.
        val rectState = remember { mutableStateOf(Rect.Zero) }
        VerticalScrollable(
            rememberScrollbarAdapter(scrollState),
            modifier
                .onGloballyPositioned {
                    // Bounds come from the outer box rather than the scrolled column, so they
                    // describe the visible viewport.
                    rectState.value = it.boundsInRoot()
                    scrollableContext.size = it.size
                    scrollableContext.positionInWindow = it.positionInWindow()
                }
                .modifierLocalProvider(ModifierLocalScrollableContext) { scrollableContext },
            scrollbarPadding,
            scrollbarAlwaysVisible,
        ) {
            // Start and end padding resolve against layout direction, so start becomes the right
            // side in RTL layouts.
            val layoutDirection = LocalLayoutDirection.current
            // Horizontal padding sits outside verticalScroll and stays fixed, while top and bottom
            // padding are spacers inside the scrolled content. With a top padding of 8dp, the gap
            // shows at scroll 0 and moves out of view as the user scrolls.
            Column(
                contentModifier
                    .padding(
                        start = padding.calculateStartPadding(layoutDirection),
                        end = padding.calculateEndPadding(layoutDirection)
                    )
                    .verticalScroll(scrollState),
                verticalArrangement
            ) {
                // Provided inside the scrolled Column so only the content sees these values, not
                // the scrollbar.
                CompositionLocalProvider(
                    LocalVerticalScrollableState provides scrollState,
                    LocalVerticalScrollableRect provides rectState.value
                ) {
                    Spacer(Modifier.height(padding.calculateTopPadding()))
                    content()
                    Spacer(Modifier.height(padding.calculateBottomPadding()))
                }
            }
        }
    }
}

@Composable
fun VerticalScrollable(
    scrollbarAdapter: ScrollbarAdapter,
    modifier: Modifier = Modifier,
    scrollbarPadding: PaddingValues = defaultScrollbarPadding,
    scrollbarAlwaysVisible: Boolean = false,
    minScrollbarAlpha: Float = 0f,
    content: @Composable () -> Unit
) {
    // Keyed on scrollbarAlwaysVisible, so toggling that flag resets visibility to the new value.
    // When it is true, no hover handler exists and the scrollbar stays shown.
    val isScrollbarVisible = remember(scrollbarAlwaysVisible) { mutableStateOf(scrollbarAlwaysVisible) }
    // The hover handling comes before the caller's modifier, so hovering anywhere in the box shows
    // the scrollbar.
    Box((if (scrollbarAlwaysVisible) Modifier else Modifier.hoverable(onEnter = {
        isScrollbarVisible.value = true
    }, onExit = {
        isScrollbarVisible.value = false
    })).then(modifier)) {
        // The scrollbar is composed after the content, so it draws above it at the top-end corner.
        content()
        VerticalScrollbar(
            isScrollbarVisible.value,
            scrollbarAdapter,
            Modifier.align(Alignment.TopEnd),
            minAlpha = minScrollbarAlpha,
            padding = scrollbarPadding,
        )
    }
}

// Composable lambdas that capture nothing, kept as shared singletons.
internal object ScrollableColumnBlinkers {
  /**
   * Each lambda only forwards height. topBlinker and secondTopBlinker draw TopBlinker, and the two
   * bottom ones draw BottomBlinker, each as its own instance.
   */
  internal var topBlinker: @Composable BoxScope.(height: Dp) -> Unit =
      @Composable { height: Dp ->
    TopBlinker(height)
  }

  internal var bottomBlinker: @Composable BoxScope.(height: Dp) -> Unit =
      @Composable { height: Dp ->
    BottomBlinker(height)
  }

  /**
   * This is a separate var from topBlinker, so either one can be reassigned without affecting the
   * other.
   */
  internal var secondTopBlinker: @Composable BoxScope.(height: Dp) -> Unit =
      @Composable { height: Dp ->
    TopBlinker(height)
  }

  internal var secondBottomBlinker: @Composable BoxScope.(height: Dp) -> Unit =
      @Composable { height: Dp ->
    BottomBlinker(height)
  }
}
