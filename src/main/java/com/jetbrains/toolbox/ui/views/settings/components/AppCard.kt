/*
 * Renders a settings card for the app: its name, a build number whose tooltip shows the build
 * date, a copy button that appears only while the card is hovered, a button to show log files,
 * and, when applicable, a link to release notes. The hover flag is local state. The card's
 * hoverable modifier writes it, and the wrapper around the copy button reads it.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.Row
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.components.CopyToClipboardButton
import com.jetbrains.toolbox.ui.components.COPY_BUTTON_SIZE
import com.jetbrains.toolbox.ui.components.WhatsNewInAppLink
import com.jetbrains.toolbox.ui.components.layout.Card
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.settings.AppVersionState
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * A null padding is accepted and treated as zero padding when it is passed to the card.
 */
@Composable
fun AppCard(state: AppVersionState, updates: SelfUpdateViewState, padding: PaddingValues? = PaddingValues(), onShowLogFilesClick: () -> Unit) {
  val i18n = localI18n.current
  // Remembered so the hover flag survives recomposition; without remember it would reset to false
  // on every redraw.
  var hoverState by remember {
    mutableStateOf(false)
  }

  // The same suffix is added to both the title and the build number, so the two labels always
  // agree.
  val eapSuffix = if (Build.isEAP()) " EAP" else ""
  // The "what's new" link is only shown when an update with release notes is available
  val whatsNew: (@Composable ColumnScope.() -> Unit)? =
    if (updates.updateAvailable && updates.whatsNew != null) {
      { WhatsNewInAppLink(updates) }
    } else null
  Card(
    name = { Text("Toolbox App$eapSuffix") },
    action = {
      Row(modifier = Modifier.heightIn(COPY_BUTTON_SIZE), verticalAlignment = Alignment.CenterVertically) {
        // The build date is turned into epoch milliseconds, converted to a java.time Instant and
        // shown in the system's default time zone, using 24-hour time and a zone abbreviation.
        TooltipArea(DateTimeFormatter.ofPattern("MMM d, yyyy HH:mm:ss z")
            .format(java.time.Instant.ofEpochMilli(state.buildDate.toEpochMilliseconds()).atZone(ZoneId.systemDefault()))) {
          SecondaryText("${state.buildNumber}$eapSuffix")
        }
        HSpacer(0.5.unit)
        // The copy button's visibility follows hoverState, so it shows only while the pointer is
        // over the card.
        FastFadeInOut(hoverState) {
          CopyToClipboardButton(state.buildTextToCopy, contentDescription = "Copy Toolbox App version to clipboard",
              tint = CrystalPalette.General.secondaryText.current)
        }
      }
    },
    modifier = Modifier.hoverable({ hoverState = true }, { hoverState = false }),
    contentPadding = padding ?: PaddingValues(),
    description = {
      Button(i18n.tr("Show log files")) {
        // Handling is left to the caller; this card only forwards the click.
        onShowLogFilesClick()
      }
    },
    links = whatsNew)
}
