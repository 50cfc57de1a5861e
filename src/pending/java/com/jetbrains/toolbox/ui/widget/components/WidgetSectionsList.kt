package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.ui.widget.model.SectionId
import kotlinx.coroutines.flow.distinctUntilChanged
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.VSpacer

@Composable
fun WidgetSectionsList(
    modifier: Modifier = Modifier,
    scrollState: ScrollState = rememberScrollState(),
    state: WidgetSectionsListState = rememberWidgetSectionsListState(scrollState),
    onActiveSectionChanged: (SectionId) -> Unit,
    content: @Composable ColumnScope.(state: WidgetSectionsListState) -> Unit,
) {
    ScrollableColumn(
        modifier = modifier
            .clip(WidgetSectionsListShape)
            .onGloballyPositioned { coords ->
                val yRoot = coords.positionInRoot().y
                // Placed on the outer column, so these give the viewport's top in root pixels and
                // its visible height, not the scrolled content's.
                state.updateViewportTopInRootPx(yRoot)
                state.updateViewportHeightPx(coords.size.height)
            },
        padding = PaddingValues(),
        scrollState = scrollState,
    ) {
        SpacedColumn(WidgetSectionsListGap) {
            content(state)
        }
        // Outside SpacedColumn, so no section gap is added before it.
        TrailingSpacer(state)

        // Report changes of the active section, skipping repeated and null values
        LaunchedEffect(state, onActiveSectionChanged) {
            // snapshotFlow emits the current value when collection starts, so a new state or
            // callback gets the current section reported again.
            snapshotFlow { state.activeSectionId }
                .distinctUntilChanged()
                .collect { sectionId ->
                    if (sectionId != null) {
                        onActiveSectionChanged(sectionId)
                    }
                }
        }
    }
}

@Composable
fun rememberWidgetSectionsListState(scrollState: ScrollState): WidgetSectionsListState {
    // Keyed on scrollState: a new scroll state gets a fresh list state, otherwise the same one
    // survives recomposition.
    return remember(scrollState) {
        WidgetSectionsListState(
            scrollState = scrollState,
        )
    }
}


@Composable
private fun TrailingSpacer(state: WidgetSectionsListState) {
    val density = LocalDensity.current
    // Converts the state's pixel height with the current density.
    val trailingDp = with(density) { state.trailingSpacerHeightPx.toDp() }

    VSpacer(trailingDp)
}


/**
 * Gives descendants access to the section scroll controller; null when none is provided.
 */
val LocalSectionScrollController: ProvidableCompositionLocal<WidgetSectionScrollController?> =
    compositionLocalOf<WidgetSectionScrollController?> { null }

private val WidgetSectionsListShape = RoundedCornerShape(widgetSectionCornerRadius)
private val WidgetSectionsListGap = getUnit(0.75)
internal val ScrollAnimation = tween<Float>(durationMillis = 120, easing = EaseInOut)
