package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.feature.mcp.host.McpHostPresentation
import com.jetbrains.toolbox.feature.mcp.host.McpHostServerLink
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.theme.CrystalPalette

// Row contents, section bodies and badge icons are drawn by composables declared elsewhere in this file.
@Composable
private fun ShortCard(
  title: String,
  description: String,
  image: Image,
  onClick: () -> Unit = { },
  actionsSection: @Composable (() -> Unit),
) {
  // The whole full-width card is the click target; with the default onClick a click does nothing.
  Box(
    modifier = Modifier
      .fillMaxWidth()
      .cursor(PointerIcon.Hand)
      .clickable(onClick = onClick)
  ) {
    SpacedRow(
      spacing = 1.5.unit,
      modifier = Modifier.padding(1.unit)
    ) {
      ShortCardBody(image, title, description, actionsSection)
    }
  }
}

@Composable
private fun ConnectionsSection(links: Collection<McpHostServerLink>) {
  val i18n = LocalI18n.current
  // The same translated text goes to the custom header and to the section's own text argument, so
  // both stay in step.
  val headerText = i18n.tr("Active Connections")
  // Starts collapsed on every new entry into composition; remember keeps the flag only while this
  // section stays composed.
  var expanded by remember { mutableStateOf(false) }
  CollapsibleSection(
    {
      ConnectionsHeader(headerText, links, expanded)
    },
    headerText,
    expanded = expanded,
    onToggle = { expanded = !expanded }
  ) {
    ConnectionsList(links)
  }
}

@Composable
fun McpClientPane(presentation: McpHostPresentation) {
  SpacedRow(
    spacing = 0.5.unit
  ) {
    McpClientRow(presentation)
  }
}

@Composable
private fun clientsText(count: Int): String {
  val i18n = LocalI18n.current
  // The count picks the singular or plural form and also fills the {{count}} placeholder: in
  // English, 1 gives "1 client" and 3 gives "3 clients".
  return i18n.trn("{{count}} client", "{{count}} clients", count, "count" to count.toString())
}

@Composable
private fun ConnectedBadge(text: String) {
  // The three badges differ only in palette colours and icon.
  ConnectionStatus(
    CrystalPalette.Statuses.greenText.current,
    CrystalPalette.Statuses.greenBackground.current,
    text,
    { ConnectedIcon() },
    false
  )
}

@Composable
private fun ConnectingBadge(text: String) {
  ConnectionStatus(
    CrystalPalette.Statuses.yellowText.current,
    CrystalPalette.Statuses.yellowBackground.current,
    text,
    { ConnectingIcon() },
    false
  )
}

@Composable
private fun ErrorBadge(text: String) {
  ConnectionStatus(
    CrystalPalette.Statuses.redText.current,
    CrystalPalette.Statuses.redBackground.current,
    text,
    { ErrorIcon() },
    false
  )
}
