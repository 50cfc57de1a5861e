/*
 * Renders a list of running processes, each shown as an optional name followed by its PID, with
 * lists longer than a threshold cut short. The caller owns the collapsed flag and flips it through
 * onExpand, which recomposes the list with the larger limit.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle

import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.ui.LocalI18n

import org.jetbrains.crystal.Link
import org.jetbrains.crystal.layout.VSpacer
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun ProcessList(processes: List<UninstallResult.Running.Process>, collapsed: Boolean, onExpand: () -> Unit) {
  val i18n = LocalI18n.current
  val maxVisible = processes.size
  // Collapsed lists of up to five show every entry; longer lists show three, so eight processes
  // show three and offer five more.
  val maxVisiblePreExpansion = if (maxVisible > 5) 3 else maxVisible
  // Expanded lists are capped at ten once there are more than eleven, so fifteen processes show
  // ten and report five more.
  val maxVisiblePreCollapse = if (maxVisible > 11) 10 else maxVisible
  val visibleProcessesNumber = if (collapsed) maxVisiblePreExpansion else maxVisiblePreCollapse

  Column {
    // Wrapping the rows makes names and PIDs selectable for copying.
    SelectionContainer {
      Column {
        processes.take(visibleProcessesNumber).forEach { process ->
          Text(buildAnnotatedString {
            // A process without a name shows only its PID line.
            if (process.name != null) {
              withStyle(SpanStyle(color = CrystalPalette.General.secondaryText.current)) {
                append(process.name)
                append(" ")
              }
            }
            withStyle(SpanStyle(color = CrystalPalette.General.tertiaryText.current)) {
              append(i18n.tr("PID: {{processId}}", "processId" to process.pid.value.toString()))
            }
          })
        }
      }
    }
    // The footer appears only when some entries are hidden.
    if (visibleProcessesNumber < maxVisible) {
      val hiddenProcessesNumber = maxVisible - visibleProcessesNumber
      // Only the collapsed state offers a link to expand; the expanded state just states how many
      // are left.
      if (collapsed) {
        VSpacer(getUnit(1.5))
        Link(i18n.trn("See {{count}} more process",
          "See {{count}} more processes",
          hiddenProcessesNumber,
          "count" to hiddenProcessesNumber.toString()), onClick = onExpand)
      } else {
        Text(i18n.trn("{{count}} more process",
          "{{count}} more processes",
          hiddenProcessesNumber,
          "count" to hiddenProcessesNumber.toString()),
          color = CrystalPalette.General.secondaryText.current)
      }
    }
  }
}
