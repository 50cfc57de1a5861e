/*
 * Tracks where each rendered widget section sits in a vertically scrolling container and scrolls
 * to sections on request. renderSection draws a section's renderer inside a Box whose
 * global-position callback stores its bounds in a snapshot map, and removes the entry when the
 * section leaves composition. The caller must feed in the viewport top and height through the two
 * update methods, because every stored bound is measured against them. That map drives the
 * active-section lookup, the trailing spacer size and the scroll targets.
 */
package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import com.jetbrains.toolbox.ui.widget.model.SectionId
import com.jetbrains.toolbox.ui.widget.registry.WidgetSectionEntity
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlin.math.roundToInt

class WidgetSectionsListState(
    private val scrollState: ScrollState,
) {
    /**
     * Bounds recorded before the first update measure against 0, so their viewport top is simply
     * their root offset.
     */
    private var viewportTopInRootPx by mutableIntStateOf(0)
    private var viewportHeightPx by mutableIntStateOf(0)

    /**
     * Snapshot-backed so that activeSectionId, trailingSpacerHeightPx and the snapshotFlow in
     * scrollIntoView all see updates.
     */
    internal val sectionBoundsBySectionId =
        mutableStateMapOf<SectionId, SectionBoundsPx>()

    internal fun updateViewportTopInRootPx(value: Float) {
        viewportTopInRootPx = value.roundToInt()
    }

    internal fun updateViewportHeightPx(value: Int) {
        viewportHeightPx = value
    }

    @Composable
    fun renderSection(
        sectionId: SectionId,
        modifier: Modifier = Modifier,
    ) {
        // Keyed on both this state and sectionId so the controller always scrolls the section it
        // was created for.
        val scrollController = remember(this, sectionId) {
            object : WidgetSectionScrollController {
                override suspend fun scrollIntoView(
                    animationSpec: AnimationSpec<Float>,
                    awaitLayoutChange: Boolean,
                ) {
                    // snapshotFlow emits the current value at once, and drop(1) discards it, so
                    // the call resumes only after this section's bounds next change.
                    if (awaitLayoutChange) {
                        // Wait for the next bounds update of this section before scrolling
                        snapshotFlow { sectionBoundsBySectionId[sectionId] }
                            .drop(1)
                            .first()
                    }

                    animateScrollToSection(
                        sectionId = sectionId,
                        animationSpec = animationSpec,
                    )
                }
            }
        }
        val sectionRendererScope = remember(sectionId) {
            SectionRendererScope(sectionId)
        }

        CompositionLocalProvider(LocalSectionScrollController provides scrollController) {
            Box(
                modifier = sectionBoundsTracker(modifier, sectionId),
                contentAlignment = Alignment.TopStart,
            ) {
                val renderer = WidgetSectionEntity.forId(sectionId)?.renderer
                if (renderer == null) {
                    Text(text = "Unknown section: ${sectionId.id}")
                } else {
                    renderer.render(sectionRendererScope)
                }
            }
        }

        // When sectionId changes or the section leaves composition, its old bounds are dropped so
        // they cannot affect the active section or the spacer.
        DisposableEffect(sectionId) {
            onDispose {
                removeSectionBounds(sectionId)
            }
        }
    }

    private fun sectionBoundsTracker(
        modifier: Modifier,
        sectionId: SectionId,
    ) = modifier.onGloballyPositioned { coords ->
        val topInRoot = coords.positionInRoot().y.roundToInt()
        // Example: a section at root y 500, viewport top 300 and scroll 1000 gives a viewport top
        // of 200 and a content top of 1200.
        val topInViewport = topInRoot - viewportTopInRootPx
        val topInContent = scrollState.value + topInViewport
        sectionBoundsBySectionId[sectionId] = SectionBoundsPx(
            topInViewportPx = topInViewport,
            topInContentPx = topInContent,
            bottomInContentPx = topInContent + coords.size.height,
        )
    }

    internal fun removeSectionBounds(sectionId: SectionId) {
        sectionBoundsBySectionId.remove(sectionId)
    }

    /**
     * Picks the section whose top is at or above the viewport top and closest to it. With tops of
     * -400, -20 and 150, the -20 section wins. The result is null until some section reaches the
     * top.
     */
    val activeSectionId: SectionId?
        get() = sectionBoundsBySectionId.entries
            .filter { (_, bounds) -> bounds.topInViewportPx <= 0 }
            .maxByOrNull { (_, bounds) -> bounds.topInViewportPx }
            ?.key

    /**
     * Extra bottom space that lets the last section be scrolled to the top. An 800 px viewport and
     * a 300 px last section give 500; a taller section gives 0.
     */
    internal val trailingSpacerHeightPx: Int
        get() {
            if (sectionBoundsBySectionId.isEmpty()) return 0

            // The last section is the one with the greatest content bottom, not the last entry in
            // the map.
            val lastSectionBounds = sectionBoundsBySectionId.values
                .maxByOrNull { it.bottomInContentPx }
                ?: return 0

            val lastSectionHeight = (lastSectionBounds.bottomInContentPx - lastSectionBounds.topInContentPx)
            return (viewportHeightPx - lastSectionHeight).coerceAtLeast(0)
        }

    /**
     * Returns null for a section with no recorded bounds. Results are clamped, so a top of 50 with
     * offset 80 gives 0.
     */
    fun topAlignScrollPx(sectionId: SectionId, offsetPx: Int = 0): Int? {
        val topInContent = sectionBoundsBySectionId[sectionId]?.topInContentPx ?: return null
        return (topInContent - offsetPx).coerceAtLeast(0)
    }

    suspend fun animateScrollToSection(
        sectionId: SectionId,
        offsetPx: Int = 0,
        animationSpec: AnimationSpec<Float> = ScrollAnimation,
    ) {
        // A section that has not been laid out is skipped without scrolling.
        val target = topAlignScrollPx(sectionId, offsetPx) ?: return
        scrollState.animateScrollTo(target, animationSpec)
    }
}
