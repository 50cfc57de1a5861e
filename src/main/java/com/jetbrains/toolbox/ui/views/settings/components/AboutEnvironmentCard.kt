/*
 * Renders a settings card about the machine: a header row with a title and a "Collect logs" link
 * that calls the caller's callback, then one row each for OS, CPU and RAM, storage and agent
 * build, read from AboutEnvironmentState. Every row goes through AboutEnvironmentEntry, which
 * takes the icon and the text as composable slots and hands each one a modifier. Sizing and
 * baseline alignment only apply if the slot passes that modifier on. Strings are translated
 * through localI18n, and the core and agent texts are cached with remember, keyed on their info
 * objects.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.internal.ThirdPartyImageKeys
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.viewmodel.settings.AboutEnvironmentState
import com.jetbrains.toolbox.viewmodel.settings.AgentInfo
import com.jetbrains.toolbox.viewmodel.settings.CoreInfo
import com.jetbrains.toolbox.viewmodel.settings.OsInfo
import com.jetbrains.toolbox.viewmodel.settings.StorageInfo
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow

/**
 * Stacks the header above the entry list in a plain Column, so the header gets its own padding
 * separate from the list's wider horizontal padding.
 */
@Composable
fun AboutEnvironmentCard(state: AboutEnvironmentState, onShowLogFilesClick: () -> Unit) = Column {
  Header(onShowLogFilesClick = onShowLogFilesClick)
  AboutEnvironmentEntryList(state = state)
}

@Composable
private fun Header(modifier: Modifier = Modifier, onShowLogFilesClick: () -> Unit) {
  val i18n = localI18n.current
  SpacedRow(
    spacing = getUnit(1),
    modifier = modifier.padding(horizontal = getUnit(1), vertical = getUnit(0.5)),
  ) {
    Text(i18n.tr("About environment"))

    Link(i18n.tr("Collect logs"), onClick = onShowLogFilesClick)
  }
}

@Composable
private fun AboutEnvironmentEntryList(state: AboutEnvironmentState) {
  SpacedColumn(
    spacing = getUnit(1),
    modifier = Modifier.padding(horizontal = getUnit(2), vertical = getUnit(1.5)),
  ) {
    // Rows always appear in this fixed order: OS, core, storage, agent.
    AboutOsEntry(state.os)

    AboutCoreEntry(state.core)

    AboutStorageEntry(state.storage)

    AboutAppEntry(state.agent)
  }
}

@Composable
private fun AboutOsEntry(osInfo: OsInfo) {
  AboutEnvironmentEntry(
    icon = { Icon(osInfo.type.icon, null, modifier = it) },
    text = { Text(osInfo.presentableName.trim(), modifier = it) },
  )
}

@Composable
private fun AboutCoreEntry(coreInfo: CoreInfo) {
  val i18n = localI18n.current
  AboutEnvironmentEntry(
    icon = { Text("⚙", modifier = it) },
    text = {
      val text = remember(coreInfo) {
        buildString {
          // A blank architecture is dropped along with its separator, so the line then starts with
          // the core count. For example, arch "x64", 8 cores and some RAM gives "x64 • 8 cores •
          // <size> RAM", while a blank arch and null RAM gives just "8 cores".
          if (coreInfo.cpuArch.isNotBlank()) {
            append(i18n.tr("{{cpuArch}}", "cpuArch" to coreInfo.cpuArch))
            append(" • ")
          }
          // trn picks the singular or plural form from cpuCores, so 1 yields "1 core" and 4 yields
          // "4 cores".
          append(i18n.trn("{{count}} core", "{{count}} cores", coreInfo.cpuCores, "count" to coreInfo.cpuCores.toString()))
          // The RAM segment and its leading separator appear only when ramBytes is non-null.
          coreInfo.ramBytes?.let {
            append(" • ")
            append(i18n.tr("{{ramInBytes}} RAM", "ramInBytes" to humanFileSize(it)))
          }
        }
      }
      Text(text, modifier = it)

      coreInfo.lowResourceWarning?.let { lowResourceWarning ->
        TooltipArea(lowResourceWarning) { Text("⚠") }
      }
    },
  )
}

@Composable
private fun AboutStorageEntry(storageInfo: StorageInfo) {
  val i18n = localI18n.current
  // Both byte counts go through humanFileSize. A warning glyph with a tooltip follows the text
  // only when lowResourceWarning is non-null, and it sits inside the text slot so it stays in the
  // same row.
  AboutEnvironmentEntry(
    icon = { Text("🖴", modifier = it) },
    text = {
      Text(
        text = i18n.tr(
          "{{count}} available out of {{total}}",
          "count" to humanFileSize(storageInfo.availableBytes),
          "total" to humanFileSize(storageInfo.totalBytes),
        ),
        modifier = it
      )

      storageInfo.lowResourceWarning?.let { lowResourceWarning ->
        TooltipArea(lowResourceWarning) { Text("⚠") }
      }
    },
  )
}

@Composable
private fun AboutAppEntry(agentInfo: AgentInfo) {
  val i18n = localI18n.current

  AboutEnvironmentEntry(
    icon = { Text("▣", modifier = it) },
    text = {
      val text = remember(agentInfo) {
        // The build value is inserted as is, and it is recomputed only when agentInfo changes.
        i18n.tr("Agent {{buildNumber}}", "buildNumber" to agentInfo.build)
      }

      Text(text, modifier = it)
    },
  )
}

@Composable
private fun AboutEnvironmentEntry(
  icon: @Composable (modifier: Modifier) -> Unit,
  text: @Composable (modifier: Modifier) -> Unit,
) {
  // The icon is boxed to 2 units and both slots are baseline-aligned, so an icon glyph and the
  // entry text share one baseline.
  SpacedRow(spacing = getUnit(0.75)) {
    alignedByBaseline {
      icon(Modifier.size(getUnit(2)))
    }

    text(Modifier.alignByBaseline())
  }
}

// Linux and macOS share the same icon
private val Os.icon: ImageKey
  get() = when (this) {
    // The when has no else branch, so it compiles only while it covers every Os value; any new
    // value needs a branch here.
    Os.Windows -> ThirdPartyImageKeys.windows
    Os.Linux,
    Os.Mac -> ThirdPartyImageKeys.linux
  }
