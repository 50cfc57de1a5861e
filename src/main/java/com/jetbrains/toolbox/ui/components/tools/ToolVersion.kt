/*
 * Shows an installed tool's version, with a non-blank branch name appended, as tagged text inside
 * a tooltip whose link clicks open through the platform URI handler. ProjectToolDescription picks
 * the plain line or the opening line, and both go through Default, which lays out the version and
 * an optional trailing composable in one content flow.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.jetbrains.toolbox.ui.components.Loader
import com.jetbrains.toolbox.ui.components.layout.ItemContentFlow
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.TooltipArea

private class ToolVersion {

  companion object {

    @Composable
    fun Default(
      toolDescription: InstalledToolViewState.ToolDescriptionViewState,
      trailingContent: (@Composable () -> Unit)? = null
    ) {
      ItemContentFlow {
        DisplayVersion(toolDescription)

        // A null trailingContent adds nothing after the version.
        trailingContent?.invoke()
      }
    }

    @Composable
    fun Opening(toolDescription: InstalledToolViewState.ToolDescriptionViewState) {
      // The loader goes in as trailing content so it sits after the version, and its content
      // description gives screen readers a label.
      Default(toolDescription = toolDescription) {
        // The program's spinner stands for the animated loading icon.
        Loader(Modifier.semantics { contentDescription = "Opening tool in a separate popup" })
      }
    }

    @Composable
    private fun DisplayVersion(toolDescription: InstalledToolViewState.ToolDescriptionViewState) {
      val uriHandler = LocalUriHandler.current
      // Append branch name to version display if available
      val branchName = toolDescription.revisionInfo?.branchName
        ?.takeIf { it.isNotBlank() }
      // For example, version "2024.1" with branch "main" shows "2024.1 - main", while a blank or
      // missing branch shows "2024.1" alone.
      val text = if (branchName != null) {
        "${toolDescription.version} - $branchName"
      } else {
        toolDescription.version
      }

      TooltipArea(toolDescription.tooltipText) {
        // Keyed on uriHandler, the click lambda is rebuilt only when the handler changes rather
        // than on every recomposition.
        val onClick = remember(uriHandler) { { url: String -> uriHandler.openUri(url) } }
        TaggedText(
          text = text, onLinkClick = onClick
        )
      }
    }
  }
}

/**
 * The tool line under a project: the tool's version (and branch), with a loading mark while [opening].
 */
@Composable
fun ProjectToolDescription(toolDescription: InstalledToolViewState.ToolDescriptionViewState, opening: Boolean) =
  if (opening) ToolVersion.Opening(toolDescription) else ToolVersion.Default(toolDescription)
