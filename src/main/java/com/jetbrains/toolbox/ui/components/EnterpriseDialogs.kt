/*
 * Shows two modal dialogs that are driven by two view models: a version-update dialog and a
 * license-limit notice. EnterpriseDialogs collects both view models' flows and gives the update
 * dialog priority, so the license notice appears only while the update state is null. The update
 * dialog covers the window with a tinted box that takes pointer input and centers a surface on top
 * of it. The surface's maximum width steps with the window width, and its title, text and optional
 * notice are placed by a custom baseline layout. Button clicks go through rememberUpdatedState
 * holders to the view model methods.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidthIn
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.LastBaseline
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jetbrains.app.desktop.compose.LocalWindowDescriptor
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.ToolboxVersionUpdateDialogViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.EnterpriseLicenseLimitDialogViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.DialogShape
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.layout.VSpacer
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

/**
 * The title, body text and notice slots each get the same 24 dp start and end inset inside the
 * dialog surface.
 */
private val TitlePadding = Modifier.padding(start = 24.dp, end = 24.dp)

private val TextPadding = Modifier.padding(start = 24.dp, end = 24.dp)

private val NoticePadding = Modifier.padding(start = 24.dp, end = 24.dp)

/**
 * This is the backdrop tint drawn over the whole window behind the update dialog, with separate
 * light and dark theme values.
 */
private val DialogBackgroundColor = ThemeColor(
  light = CrystalPalette.Grays.white93,
  dark = CrystalPalette.Grays.black60
)


@Composable
fun EnterpriseDialogs(
  versionUpdateDialogViewModel: ToolboxVersionUpdateDialogViewModel,
  licenseLimitDialogViewModel: EnterpriseLicenseLimitDialogViewModel
) {
  // collectAsState recomposes this function on every emission; a null update state means no update
  // dialog is shown.
  val versionUpdateDialogState by versionUpdateDialogViewModel.state.collectAsState()
  val shouldLicenseDialogBeDisplayed by licenseLimitDialogViewModel.shouldBeDisplayed.collectAsState()

  versionUpdateDialogState?.let {
    // Each remember is keyed on the view model, so the same click lambda is reused across
    // recompositions until a different view model instance is passed.
    ToolboxUpdateDialog(
      title = it.title,
      text = it.text,
      notice = it.notice,
      actionsEnabled = it.actionsEnabled,
      hasActions = it.hasActions,
      hasUpdateAction = it.hasUpdateAction,
      hasPostponeAction = it.hasPostponeAction,
      onUpdate = remember(versionUpdateDialogViewModel) { { versionUpdateDialogViewModel.update() } },
      onRemindLater = remember(versionUpdateDialogViewModel) { { versionUpdateDialogViewModel.remindLater() } }
    )
  }

  // Only one dialog is composed at a time. If shouldBeDisplayed stays true while an update dialog
  // is up, the license notice appears once the update state returns to null.
  if (versionUpdateDialogState == null && shouldLicenseDialogBeDisplayed) {
    LicenseLimitDialog(
      onOk = remember(licenseLimitDialogViewModel) { { licenseLimitDialogViewModel.hide() } }
    )
  }
}

@Composable
private fun LicenseLimitDialog(onOk: () -> Unit) {
  val i18n = LocalI18n.current
  // Reading onOk through rememberUpdatedState lets the click lambda always call the latest
  // callback without rebuilding the dialog.
  val currentOnOk by rememberUpdatedState(onOk)

  Dialog(
    i18n.tr("OK"),
    { currentOnOk() }
  ) {
    Text(i18n.tr("Your organization has fewer licenses for IDE Provisioner than the number of configured users. The Toolbox App is currently operating in restricted mode, you cannot update or install IDEs. Reach out to your administrator for further assistance."))
  }
}


@Composable
private fun ToolboxUpdateDialog(
  title: String,
  text: String,
  notice: String?,
  actionsEnabled: Boolean,
  hasActions: Boolean,
  hasUpdateAction: Boolean,
  hasPostponeAction: Boolean,
  onUpdate: () -> Unit,
  onRemindLater: () -> Unit
) {
  val i18n = LocalI18n.current

  val windowSize = LocalWindowDescriptor.current.size
  // The cap steps down with the window width: at 700 dp wide it is 580 dp, at 500 dp it is 440 dp,
  // and at 479 dp it falls to 320 dp.
  val dialogMaxWidth = when {
    windowSize.width >= 600.dp -> 580.dp
    windowSize.width >= 480.dp -> 440.dp
    else -> 320.dp
  }

  val currentOnUpdate by rememberUpdatedState(onUpdate)
  val currentOnRemindLater by rememberUpdatedState(onRemindLater)

  Box {
    // This full-size backdrop comes first, so the surface is drawn above it. Its empty
    // pointerInput handler makes it a hit target, so taps outside the dialog land on it and do
    // nothing.
    Box(
      modifier = Modifier
        .fillMaxHeight()
        .fillMaxWidth()
        .background(DialogBackgroundColor.current)
        .pointerInput(Unit) { }
    )
    // requiredWidthIn lets the surface shrink to fit its content but never grow past
    // dialogMaxWidth.
    Surface(
      modifier = Modifier
        .shadow(1.25.unit, DialogShape())
        .align(Alignment.Center)
        .requiredWidthIn(0.dp, dialogMaxWidth),
      shape = DialogShape(),
      color = DialogColors.background,
      contentColor = DialogColors.content
    ) {
      Column {
        AlertDialogBaselineLayout(
          title = {
            Text(
              text = title,
              color = CrystalPalette.General.primaryText.current,
              fontWeight = FontWeight.Bold
            )
          },
          text = {
            Text(
              modifier = Modifier.alpha(1f),
              text = text
            )
          },
          notice = if (notice != null) {
            {
              Text(
                modifier = Modifier.alpha(1f),
                text = notice,
                maxLines = 3
              )
            }
          } else {
            // With no notice, the baseline layout skips the notice slot and its height ends at the
            // bottom of the text.
            null
          }
        )

        if (hasActions) {
          Row(Modifier.padding(start = 3.unit, end = 3.unit, top = 3.unit, bottom = 3.unit), verticalAlignment = Alignment.CenterVertically) {
            if (hasUpdateAction) {
              // actionsEnabled turns both buttons on or off together; the Update button is styled
              // as primary.
              Button(text = i18n.tr("Update"), enabled = actionsEnabled, primary = true, onClick = { currentOnUpdate() })
            }
            if (hasPostponeAction) {
              // This 1-unit gap sits only before the postpone button, separating it from the
              // Update button.
              HSpacer(1.unit)
              Button(text = i18n.tr("Remind me tomorrow"), enabled = actionsEnabled, onClick = { currentOnRemindLater() })
            }
          }
        }
        else {
          // With no buttons, this spacer keeps a 3-unit bottom margin where the button row would
          // be.
          VSpacer(3.unit)
        }
      }
    }
  }
}

/**
 * Measures the title, text and optional notice with the minimum height dropped, then stacks them
 * by baselines instead of box edges. Each part's first baseline sits a fixed distance below the
 * previous part's last baseline. For example, if TitleBaselineDistanceFromTop rounds to 40 px and
 * the title's first baseline is 14 px into its box, titleY is 26. weight(1f, fill = false) lets
 * the block take at most the column space left by the button row without being stretched to fill
 * it. The width is the widest part, and the height ends at the bottom of the last placed part.
 */
@Composable
private fun ColumnScope.AlertDialogBaselineLayout(
  title: @Composable () -> Unit,
  text: @Composable () -> Unit,
  notice: @Composable (() -> Unit)?
) {
  Layout(
    content = {
      Box(modifier = TitlePadding.layoutId("title").align(Alignment.Start)) { title() }
      Box(modifier = TextPadding.layoutId("text").align(Alignment.Start)) { text() }
      if (notice != null) {
        Box(modifier = NoticePadding.layoutId("notice").align(Alignment.Start)) { notice() }
      }
    },
    modifier = Modifier.weight(1f, fill = false),
    measurePolicy = { measurables, constraints ->
      // Stacks the parts so that each first baseline keeps a fixed distance from the previous last baseline
      val looseConstraints = constraints.copy(minHeight = 0)
      val titlePlaceable = measurables.first { it.layoutId == "title" }.measure(looseConstraints)
      val textPlaceable = measurables.first { it.layoutId == "text" }.measure(looseConstraints)
      val noticePlaceable = measurables.firstOrNull { it.layoutId == "notice" }?.measure(looseConstraints)

      val titleY = TitleBaselineDistanceFromTop.roundToPx() - titlePlaceable[FirstBaseline]
      val textY = titleY + titlePlaceable[LastBaseline] + TextBaselineDistanceFromTitle.roundToPx() - textPlaceable[FirstBaseline]
      val noticeY = if (noticePlaceable != null) {
        // The notice is offset from the text's last baseline the same way the text is offset from
        // the title's.
        textY + textPlaceable[LastBaseline] + NoticeBaselineDistanceFromText.roundToPx() - noticePlaceable[FirstBaseline]
      } else {
        // This zero is never used for placement, because the notice is placed only when it exists.
        0
      }

      val layoutWidth = maxOf(titlePlaceable.width, textPlaceable.width, noticePlaceable?.width ?: 0)
      val layoutHeight = if (noticePlaceable != null) noticeY + noticePlaceable.height else textY + textPlaceable.height

      layout(layoutWidth, layoutHeight) {
        // Every part is placed at x = 0; the layout width equals the widest part, so narrower
        // parts stay start-aligned.
        titlePlaceable.place(0, titleY)
        textPlaceable.place(0, textY)
        noticePlaceable?.place(0, noticeY)
      }
    }
  )
}
