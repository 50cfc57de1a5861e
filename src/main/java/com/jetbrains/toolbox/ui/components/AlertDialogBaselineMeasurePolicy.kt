/*
 * Measures the alert dialog's title, body text and optional notice, then stacks them top to bottom
 * spaced by baselines instead of by box edges. The title's first baseline sits a fixed distance
 * from the top. Each later child's first baseline sits a fixed distance below the previous child's
 * last baseline, or below that child's bottom edge when it has no last baseline. The layout ends
 * at the last child's bottom.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.ui.layout.AlignmentLine
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.LastBaseline
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.Constraints

/**
 * Measure policy for arranging alert dialog content.
 */
private object AlertDialogBaselineMeasurePolicy : MeasurePolicy {

    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // Dropping the minimum height lets each child take its natural height; the dialog height
        // is built from the pieces below instead.
        val textConstraints = constraints.copy(minHeight = 0)
        // first throws if no child has layout id title or text; the notice is the only optional
        // child.
        val titlePlaceable = measurables.first { it.layoutId == "title" }.measure(textConstraints)

        val textPlaceable = measurables.first { it.layoutId == "text" }.measure(textConstraints)

        val noticePlaceable = measurables.firstOrNull { it.layoutId == "notice" }?.measure(textConstraints)

        val width = maxOf(
            titlePlaceable.width,
            textPlaceable.width,
            noticePlaceable?.width ?: 0,
        )

        // Missing baselines are treated as 0
        val firstTitleBaseline = titlePlaceable[FirstBaseline].takeIf { it != AlignmentLine.Unspecified } ?: 0
        val lastTitleBaseline = titlePlaceable[LastBaseline].takeIf { it != AlignmentLine.Unspecified } ?: 0
        val firstTitleBaselinePosition = TitleBaselineDistanceFromTop.roundToPx()
        // Example: a target position of 28 px and a first title baseline of 20 px give an offset
        // of 8, so the title's top sits at y 8.
        val explicitTitleOffset = firstTitleBaselinePosition - firstTitleBaseline

        val firstTextBaseline = textPlaceable[FirstBaseline].takeIf { it != AlignmentLine.Unspecified } ?: 0
        val lastTextBaseline = textPlaceable[LastBaseline].takeIf { it != AlignmentLine.Unspecified } ?: 0
        val firstTextBaselinePosition = TextBaselineDistanceFromTitle.roundToPx()

        val extraSpaceAfterTitle = explicitTitleOffset + titlePlaceable.height
        // With no last title baseline, the text is spaced from the title's bottom edge; otherwise
        // it is spaced from the title's last baseline.
        val totalTextOffset = if (lastTitleBaseline == 0) {
            extraSpaceAfterTitle - firstTextBaseline + firstTextBaselinePosition
        } else {
            explicitTitleOffset + lastTitleBaseline - firstTextBaseline + firstTextBaselinePosition
        }

        // This is the distance from the title's bottom to the text's bottom; the else branch
        // removes the title's descent below its last baseline, which extraSpaceAfterTitle already
        // counts.
        val extraSpaceAfterText = if (lastTitleBaseline == 0) {
            textPlaceable.height + firstTextBaselinePosition - firstTextBaseline
        } else {
            textPlaceable.height + firstTextBaselinePosition - firstTextBaseline - (titlePlaceable.height - lastTitleBaseline)
        }

        val firstNoticeBaseline = noticePlaceable?.get(FirstBaseline)?.takeIf { it != AlignmentLine.Unspecified } ?: 0
        val noticeText = NoticeBaselineDistanceFromText.roundToPx()
        // In the first branch, the two extra spaces add up to the text's bottom edge, so the
        // notice is spaced from there.
        val totalNoticeOffset = if (lastTextBaseline == 0) {
            extraSpaceAfterTitle + extraSpaceAfterText - firstNoticeBaseline + noticeText
        } else {
            totalTextOffset + lastTextBaseline - firstNoticeBaseline + noticeText
        }

        // This is zero without a notice, so the layout then ends at the text's bottom.
        val extraSpaceAfterNotice = if (noticePlaceable != null) {
            if (lastTextBaseline == 0) {
                noticePlaceable.height + noticeText - firstNoticeBaseline
            } else {
                noticePlaceable.height + noticeText - firstNoticeBaseline - (textPlaceable.height - lastTextBaseline)
            }
        } else {
            0
        }

        val height = extraSpaceAfterTitle + extraSpaceAfterText + extraSpaceAfterNotice
        return layout(width, height) {
            titlePlaceable.place(0, explicitTitleOffset)
            textPlaceable.place(0, totalTextOffset)
            noticePlaceable?.place(0, totalNoticeOffset)
        }
    }
}
