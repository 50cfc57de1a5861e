package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.platform.image.internal.Image
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.body3

@Composable
private fun TemplateFullCardHeaderRow(
  icon: Image,
  title: String,
  description: String?,
  version: String?,
  developer: String?,
  alignedContent: @Composable () -> Unit,
) {
  // A null content description means accessibility services skip the icon.
  Image(icon, null, Modifier.size(32.dp))

  Column {
    SpacedRow(getUnit(1.5), Modifier.padding(bottom = getUnit(4))) {
      SpacedColumn(getUnit(1)) {
        TemplateFullCardHeaderLines(title, description, this)
      }

      // The weighted spacer takes all remaining width, so the version and developer texts sit at
      // the trailing edge of the row.
      Spacer(Modifier.weight(1f))

      SpacedRow(getUnit(2)) {
        // Version and developer appear only when non-null; with both null this row is empty.
        if (version != null) {
          val versionColor = CrystalPalette.General.tertiaryText.current
          val versionStyle = MaterialTheme.typography.body3
          Text(version, color = versionColor, style = versionStyle)
        }

        if (developer != null) {
          val developerColor = CrystalPalette.General.tertiaryText.current
          val developerStyle = MaterialTheme.typography.body3
          Text(developer, color = developerColor, style = developerStyle)
        }
      }
    }

    // This sits inside the same Column as the title row, so the content lines up under the text
    // rather than under the icon.
    Row {
      alignedContent()
    }
  }
}

@Composable
private fun ServerFullCardHeaderLines(
  title: String,
  description: String?,
  columnScope: ColumnScope,
) {
  Text(title, style = MaterialTheme.typography.h2)
  if (description != null) {
    val textColor = CrystalPalette.General.secondaryText.current
    Text(description, color = textColor, style = MaterialTheme.typography.subtitle1)
  }
}

// Forwards the toggle state to the caller's callback.
private fun ServerFullCardHeaderToggle(
  onToggle: (Boolean) -> Unit,
  checked: Boolean,
) {
  onToggle(checked)
}
