/*
 * Measures the title, the text and an optional notice at their natural heights, and stacks them at
 * x 0. Each block's first baseline sits a fixed distance below the previous block's last baseline.
 * The layout takes the widest child's width and the bottom of the last block as its height. When
 * the title or text reports no last baseline, the next block is spaced from that child's bottom
 * instead.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.ui.layout.AlignmentLine
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.LastBaseline
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.Constraints

/**
 * The MeasurePolicy that is used to calculate the layout for the alert dialog. This will
 * be used to position the keyed items for title, text and notice.
 */
internal object AlertDialogBaselineLayoutMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {

        // first throws if no child carries the id, so title and text must always be supplied,
        // while the notice may be absent.
        val titlePlaceable = measurables.first { it.layoutId == "title" }
            .measure(constraints.copy(minHeight = 0))
        val textPlaceable = measurables.first { it.layoutId == "text" }
            .measure(constraints.copy(minHeight = 0))
        val noticePlaceable = measurables.firstOrNull { it.layoutId == "notice" }
            ?.measure(constraints.copy(minHeight = 0))

        val width = maxOf(titlePlaceable.width, textPlaceable.width, noticePlaceable?.width ?: 0)

        // An unspecified baseline becomes 0, and the checks below treat 0 as a missing title.
        val firstTitleBaseline = titlePlaceable[FirstBaseline].takeIf { it != AlignmentLine.Unspecified } ?: 0
        val lastTitleBaseline = titlePlaceable[LastBaseline].takeIf { it != AlignmentLine.Unspecified } ?: 0
        val titleOffset = TitleBaselineDistanceFromTop.roundToPx()
        // Shifts the title up by its first baseline so that baseline lands exactly titleOffset
        // from the top; e.g. offset 40 and baseline 15 give titleY 25.
        var y = titleOffset - firstTitleBaseline
        val titleY = y

        val firstTextBaseline = textPlaceable[FirstBaseline].takeIf { it != AlignmentLine.Unspecified } ?: 0
        val lastTextBaseline = textPlaceable[LastBaseline].takeIf { it != AlignmentLine.Unspecified } ?: 0
        val textOffset = TextBaselineDistanceFromTitle.roundToPx()

        y += titlePlaceable.height
        val textY = if (lastTitleBaseline == 0) { // Title is missing, skip title
            y - firstTextBaseline + textOffset
        } else {
            // Puts the text's first baseline textOffset below the title's last baseline; e.g.
            // titleY 25, last baseline 30, first text baseline 14 and offset 28 give textY 69.
            titleY + lastTitleBaseline - firstTextBaseline + textOffset
        }
        val textHeightWithSpacing = if (lastTitleBaseline == 0) { // Title is missing, skip title
            (textPlaceable.height + textOffset) - firstTextBaseline
        } else {
            (textPlaceable.height + textOffset) - firstTextBaseline - (titlePlaceable.height - lastTitleBaseline)
        }
        y += textHeightWithSpacing

        val firstNoticeBaseline = noticePlaceable?.get(FirstBaseline)?.takeIf { it != AlignmentLine.Unspecified } ?: 0
        val noticeOffset = NoticeBaselineDistanceFromText.roundToPx()
        val noticeY = if (lastTextBaseline == 0) { // Text is missing, skip
            y - firstNoticeBaseline + noticeOffset
        } else {
            textY + lastTextBaseline - firstNoticeBaseline + noticeOffset
        }
        // The notice step mirrors the text step; with no notice nothing is added, although noticeY
        // is still computed.
        y += if (noticePlaceable != null) {
            if (lastTextBaseline == 0) { // Text is missing, skip
                (noticePlaceable.height + noticeOffset) - firstNoticeBaseline
            } else {
                (noticePlaceable.height + noticeOffset) - firstNoticeBaseline - (textPlaceable.height - lastTextBaseline)
            }
        } else {
            0
        }

        // The final y is the bottom of the text, or of the notice when present, and becomes the
        // layout height.
        return layout(width, y) {
            titlePlaceable.place(0, titleY)
            textPlaceable.place(0, textY)
            noticePlaceable?.place(0, noticeY)
        }
    }
}
