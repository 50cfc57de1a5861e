/*
 * Renders an install status row with a title and, when available, a progress loader with a tooltip
 * and a Cancel link. The title comes from the view state's flow. If the state carries no action
 * progress, only a plain loader is shown. Otherwise the row collects the progress value and the
 * action state, and the Cancel link cancels the action before reporting a mouse-driven cancel
 * through onCancel.
 */
package com.jetbrains.toolbox.ui.views.tools.components

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.ProgressTooltip
import com.jetbrains.toolbox.viewmodel.InstallProgressViewState

import kotlinx.coroutines.flow.sample

import org.jetbrains.crystal.Link
import com.jetbrains.toolbox.ui.components.Loader
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.testing.LocalTestingEnvironment
import org.jetbrains.crystal.theme.LocalTooltipStyle

@Composable
fun InstallProgress(
  state: InstallProgressViewState,
  tooltipPlacement: TooltipPlacement? = LocalTooltipStyle.current.placement,
  onCancel: (uiGenerator: FusEnums.UIGenerator) -> Unit
) {
  val i18n = LocalI18n.current
  val title by state.title.collectAsState()
  val actionProgress = state.actionProgress
  Row(
    modifier = Modifier.heightIn(min = getUnit(3)),
    verticalAlignment = Alignment.CenterVertically
  ) {
    // A null actionProgress means there is no progress to show, so the row has neither a progress
    // value nor a Cancel link.
    if (actionProgress == null) {
      Loader {
        Text(title)
      }
    } else {
      val actionProgressValue = actionProgress.value
      // Progress updates are throttled outside of the testing environment
      val progressFlow = when {
        // sample(100) emits only the latest value in each 100 ms window, so intermediate values
        // can be skipped.
        LocalTestingEnvironment.current -> actionProgressValue
        else -> actionProgressValue.sample(100)
      }
      // Starting from the flow's current value means the first frame shows real progress without
      // waiting for a sample window.
      val progress by progressFlow.collectAsState(actionProgress.value.value)
      val progressState by actionProgress.state.collectAsState()
      ProgressTooltip(progress = progress) {
        Loader(
          progress = progress
        ) {
          Text(title)
          HSpacer(width = getUnit(2.5))
          // The link is disabled once the action is canceled, so it cannot issue a second cancel.
          Link(
            text = i18n.tr("Cancel"),
            enabled = progressState.isCancellable && !progressState.isCanceled,
            onClick = {
              actionProgress.cancel(trl("Cancelling…"))
              onCancel(FusEnums.UIGenerator.MOUSE)
            }
          )
        }
      }
    }
  }
}
