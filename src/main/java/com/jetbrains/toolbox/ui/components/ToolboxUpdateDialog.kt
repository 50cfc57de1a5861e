/*
 * Shows a modal update dialog driven by a view model whose state flow is collected into Compose;
 * while that state is null nothing is drawn. The public composable forwards each state field and
 * wraps the view model's update and remind-later calls as callbacks for a private, stateless
 * composable. That composable layers a full-window translucent backdrop under a centered surface,
 * whose maximum width is picked from the window width. The surface stacks title, body text and an
 * optional notice through a custom baseline layout, then an optional row of action buttons.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidthIn
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import org.jetbrains.crystal.theme.CrystalPalette
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.AlignmentLine
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.LastBaseline
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.ToolboxVersionUpdateDialogViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.DIALOG_BACKGROUND
import org.jetbrains.crystal.DialogShape
import org.jetbrains.crystal.LocalApplicationWindow
import org.jetbrains.crystal.SECONDARY_TEXT_COLOR
import org.jetbrains.crystal.theme.ThemeColor
import com.jetbrains.app.desktop.compose.unit

@Composable
fun ToolboxUpdateDialog(viewModel: ToolboxVersionUpdateDialogViewModel) {
  // Recomposes whenever the view model emits; a null value skips the whole dialog, so the view
  // model hides it by emitting null.
  viewModel.state.collectAsState().value?.let { state ->
    ToolboxUpdateDialog(
      title = state.title,
      text = state.text,
      notice = state.notice,
      isEnabled = state.actionsEnabled,
      hasActions = state.hasActions,
      hasUpdateAction = state.hasUpdateAction,
      hasPostponeAction = state.hasPostponeAction,
      onUpdate = {
        viewModel.update()
      },
      onRemindLater = {
        viewModel.remindLater()
      }
    )
  }
}

@Composable
private fun ToolboxUpdateDialog(
  title: String,
  text: String,
  notice: String?,
  isEnabled: Boolean,
  hasActions: Boolean,
  hasUpdateAction: Boolean,
  hasPostponeAction: Boolean,
  onUpdate: () -> Unit,
  onRemindLater: () -> Unit
) {
  val i18n = LocalI18n.current

  val applicationWindow = LocalApplicationWindow.current

  // Backdrop covering the whole window in the theme's translucent color, with an empty
  // pointerInput handler attached.
  val alphaScreenModifier = Modifier
    .fillMaxHeight()
    .fillMaxWidth()
    .background(BACKGROUND.current)
    .pointerInput(Unit) {}

  // Width tiers by window width: a 520dp window falls in the second branch and caps the dialog at
  // 440dp, while anything under 480dp gets 320dp.
  val sessionWidth = when {
    applicationWindow.dpSize.width >= 600.dp -> 580.dp
    applicationWindow.dpSize.width >= 480.dp -> 440.dp
    else -> 320.dp
  }

  // The button click lambdas read these holders at click time, so they call the newest callbacks
  // even when the caller passes new lambdas on recomposition.
  val onUpdateState = rememberUpdatedState(onUpdate)
  val onRemindLaterState = rememberUpdatedState(onRemindLater)

  Box {
    // Placed first inside the outer Box, so it is drawn beneath the dialog surface.
    Box(alphaScreenModifier)
    Surface(
      shape = DialogShape(),
      color = DIALOG_BACKGROUND.current,
      contentColor = SECONDARY_TEXT_COLOR.current,
      elevation = 0.dp,
      modifier = Modifier
        .shadow(1.25.unit, shape = DialogShape())
        .align(Alignment.Center)
        .requiredWidthIn(min = 0.dp, max = sessionWidth)
    ) {
      Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
      ) {
        // Passing null for notice leaves the notice slot out of the layout entirely.
        AlertDialogBaselineLayout(
          title = { DialogTitle(title = title) },
          text = { DialogText(text = text) },
          notice = if (notice == null) null else ({ DialogNotice(notice = notice) })
        )
        // hasActions gates the whole row; the individual flags below choose which buttons appear
        // inside it.
        if (hasActions) {
          Row(
            modifier = Modifier.padding(start = 3.unit, end = 3.unit, top = 3.unit, bottom = 3.unit),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
          ) {
            if (hasUpdateAction) {
              Button(
                text = i18n.tr("Update"),
                enabled = isEnabled,
                primary = true,
                onClick = { onUpdateState.value.invoke() }
              )
            }
            // The spacer sits before the postpone button, so it is also shown when the update
            // button is absent.
            if (hasPostponeAction) {
              Spacer(Modifier.width(1.unit))
              Button(
                text = i18n.tr("Remind me tomorrow"),
                enabled = isEnabled,
                onClick = { onRemindLaterState.value.invoke() }
              )
            }
          }
        } else {
          // Without actions, this spacer keeps a bottom margin of the same 3 units the button row
          // would have as padding.
          Spacer(Modifier.height(height = 3.unit))
        }
      }
    }
  }
}

@Composable
private fun ColumnScope.AlertDialogBaselineLayout(
  title: @Composable () -> Unit,
  text: @Composable () -> Unit,
  notice: @Composable (() -> Unit)?
) {
  // weight(1f, false) lets the enclosing Column give this layout at most the remaining height
  // without forcing it to fill that space.
  Layout(
    {
      Box(modifier = TitlePadding.layoutId("title").align(Alignment.Start), content = { title() })
      Box(modifier = TextPadding.layoutId("text").align(Alignment.Start), content = { text() })
      if (notice != null) {
        Box(modifier = NoticePadding.layoutId("notice").align(Alignment.Start), content = { notice() })
      }
    },
    modifier = Modifier.weight(1f, false),
    measurePolicy = { measurables, constraints ->
      val childConstraints = constraints.copy(minHeight = 0)
      val titlePlaceable = measurables.firstOrNull { it.layoutId == "title" }?.measure(childConstraints)
      val textPlaceable = measurables.firstOrNull { it.layoutId == "text" }?.measure(childConstraints)
      val noticePlaceable = measurables.firstOrNull { it.layoutId == "notice" }?.measure(childConstraints)

      fun Placeable.firstBaselineOrZero(): Int {
        // A child with no text baseline is treated as if its baseline sits at its top edge.
        val baseline = this[FirstBaseline]
        return if (baseline == AlignmentLine.Unspecified) 0 else baseline
      }

      fun Placeable.lastBaselineOrHeight(): Int {
        // Without a last baseline, the block's full height stands in for it when spacing the next
        // block.
        val baseline = this[LastBaseline]
        return if (baseline == AlignmentLine.Unspecified) height else baseline
      }

      val layoutWidth = maxOf(titlePlaceable?.width ?: 0, textPlaceable?.width ?: 0, noticePlaceable?.width ?: 0)

      // Each block's first baseline keeps a fixed distance from the last baseline of the block above it
      val titleY = titlePlaceable?.let { TitleBaselineDistanceFromTop.roundToPx() - it.firstBaselineOrZero() } ?: 0
      val titleBottom = titlePlaceable?.let { titleY + it.lastBaselineOrHeight() } ?: 0
      val textY = textPlaceable?.let {
        // Example at density 1: a title with first baseline 30 gets titleY 10; with last baseline
        // 30, titleBottom is 40; a text with first baseline 14 gets textY 40 + 36 - 14 = 62.
        titleBottom + TextBaselineDistanceFromTitle.roundToPx() - it.firstBaselineOrZero()
      } ?: titleBottom
      val textBottom = textPlaceable?.let { textY + it.lastBaselineOrHeight() } ?: titleBottom
      val noticeY = noticePlaceable?.let {
        // When the text block is absent, textBottom equals titleBottom, so the notice is measured
        // from the title instead.
        textBottom + NoticeBaselineDistanceFromText.roundToPx() - it.firstBaselineOrZero()
      } ?: textBottom

      val layoutHeight = maxOf(
        titlePlaceable?.let { titleY + it.height } ?: 0,
        textPlaceable?.let { textY + it.height } ?: 0,
        noticePlaceable?.let { noticeY + it.height } ?: 0
      )

      layout(layoutWidth, layoutHeight) {
        // Every block is placed at x = 0; horizontal insets come from the padding modifiers on
        // each Box.
        titlePlaceable?.place(0, titleY)
        textPlaceable?.place(0, textY)
        noticePlaceable?.place(0, noticeY)
      }
    }
  )
}

/**
 * Each block gets the same 24dp horizontal inset, applied before measuring, so the layout width
 * includes it.
 */
private val TitlePadding = Modifier.padding(start = 24.dp, end = 24.dp)

private val TextPadding = Modifier.padding(start = 24.dp, end = 24.dp)

private val NoticePadding = Modifier.padding(start = 24.dp, end = 24.dp)

/**
 * Baseline distances are given in sp, so the vertical spacing follows the font scale along with
 * the text.
 */
internal val TitleBaselineDistanceFromTop = 40.sp

internal val TextBaselineDistanceFromTitle = 36.sp

internal val NoticeBaselineDistanceFromText = 30.sp

/**
 * Backdrop color with two variants chosen by ThemeColor: white at 0.8 alpha or black at 0.6 alpha.
 */
private val BACKGROUND = ThemeColor(Color.White.copy(alpha = 0.8f), Color.Black.copy(alpha = 0.6f))

@Composable
private fun DialogTitle(title: String) {
  // Title uses the theme's h4 style; its baselines drive the spacing of the blocks below.
  Text(title, style = MaterialTheme.typography.h4)
}

@Composable
private fun DialogText(text: String) {
  // Body text uses body1 and inherits the surface's secondary text color as content color.
  Text(text, style = MaterialTheme.typography.body1)
}

@Composable
private fun DialogNotice(notice: String) {
  // The notice sets its color explicitly from the palette rather than inheriting the surface's
  // content color.
  Text(notice, style = MaterialTheme.typography.body2, color = CrystalPalette.General.secondaryText.current)
}
