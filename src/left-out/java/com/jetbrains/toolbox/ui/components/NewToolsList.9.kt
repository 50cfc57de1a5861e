/*
 * Renders the description block of an installed tool: a row whose content is chosen by the tool's
 * channel state, followed by an optional what's-new link. An idle tool shows its version label, a
 * pending update shows a text with the target version and the localized reason, and other states
 * show the active status row wired to onCancel. Applying a configurator steps through these views
 * on a timer driven by a coroutine effect.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.tools.localize
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.ui.displayName
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.i18n.gettext.I18n
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TooltipArea
import com.jetbrains.app.desktop.compose.unit

// Lays out the build label, the status line and the tooltips of an installed tool.
@Composable
private fun ToolDescription(
  entry: InstalledToolViewState,
  opening: Boolean,
  onCancel: () -> Unit,
) {
  val i18n = LocalI18n.current

  Column(
    modifier = Modifier,
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    Row(
      modifier = Modifier,
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top
    ) {
      // Built once and shared by every branch that wraps its content in TooltipArea; the active
      // status row is shown without this tooltip.
      val tooltipText = i18n.tr("Build {{version}}", "version" to "${entry.build}${entry.releasedDate}")
      when (val status = entry.state) {
        is ChannelState.Idle -> {
          TooltipArea(tooltipText) {
            VersionLabel(opening, i18n, entry)
          }
        }

        is ChannelState.UpdatePending -> {
          TooltipArea(tooltipText) {
            SecondaryText(
              i18n.tr(
                "Update to {{version}} pending: {{reason}}",
                "version" to status.build.version.name,
                "reason" to status.reason.localize(entry.name, i18n)
              ),
              Modifier.semantics {
                // Screen readers get the same message, but with the version passed through
                // accessibleVersion, while the visible text keeps the raw version name.
                text = AnnotatedString(
                  i18n.tr(
                    "Update to {{version}} pending: {{reason}}",
                    "version" to status.build.version.name.accessibleVersion(),
                    "reason" to status.reason.localize(entry.name, i18n)
                  )
                )
              }
            )
          }
        }

        // While a configurator is applied, show the version label first, then the status name,
        // and finally the active status row
        is ChannelState.ApplyingConfigurator -> {
          // Keyed on status, so a new status value resets the stage to 1, and the LaunchedEffect
          // keyed the same way is cancelled and restarted.
          var visualState by remember(status) { mutableStateOf(1) }
          LaunchedEffect(status) {
            // Timeline: stage 1 from 0s, stage 2 after 1s, stage 3 after 3s in total.
            delay(1.seconds)
            visualState = 2
            delay(2.seconds)
            visualState = 3
          }
          // The else branch covers stage 3 and any other value.
          when (visualState) {
            1 ->
              TooltipArea(tooltipText) {
                VersionLabel(opening, i18n, entry)
              }

            2 ->
              TooltipArea(tooltipText) {
                SecondaryText(text = status.displayName(i18n))
              }

            else -> ToolActiveStatusRow(status, onCancel)
          }
        }

        else -> {
          // All remaining states show the status row at once, with no tooltip or timed steps.
          ToolActiveStatusRow(status, onCancel)
        }
      }

    }

    // The link appears only when updateItem is non-null and its whatsNew is non-null; the spacer
    // separates it from the row above.
    if (entry.updateItem?.whatsNew != null) {
      Spacer(modifier = Modifier.height(0.75.unit))
      WhatsNewInToolLink(
        entry.whatsNewInToolViewState,
        FusEnums.UISource.TOOL_TAB,
      )
    }
  }
}
