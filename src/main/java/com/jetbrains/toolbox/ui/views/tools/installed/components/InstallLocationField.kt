/*
 * Renders the installation-location row of a tool's settings as a labelled form field. The field
 * shows the path, a copy-to-clipboard action, and a caption with an optional Show link and an
 * optional warning. The full path feeds the copy button and the Show action, while only the
 * display path is shown as text.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.components.COPY_BUTTON_SIZE
import com.jetbrains.toolbox.ui.components.CopyToClipboardButton
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.defaultFieldPaddings
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import java.io.File
import okio.Path.Companion.toPath
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Field showing the install location state
 */
@Composable
internal fun InstallLocationField(installLocation: InstalledToolSettingsViewState.InstallLocation) {
  // The locals are read here because the click callbacks below are not composable and cannot read
  // composition locals themselves.
  val i18n = LocalI18n.current
  val osIntegration = LocalOsIntegration.current
  val uriHandler = LocalUriHandler.current
  val layoutDirection = LocalLayoutDirection.current
  // Padding uses the default start inset on both sides and the default bottom inset, with zero
  // top. The path text has a minimum height of COPY_BUTTON_SIZE so it is never shorter than the
  // copy button, and it can wrap at the platform path separator.
  Field(
    label = { Label(i18n.tr("Installation location")) },
    trailingAction = {
      CopyToClipboardButton(
        installLocation.fullPath,
        i18n.tr("Copy path to clipboard")
      )
    },
    caption = {
      if (installLocation.displayShowButton) {
        // Shown only when displayShowButton is set. The full path string is converted to an okio
        // Path before it is opened through the OS integration.
        Link(
          text = i18n.tr("Show…"),
          onClick = {
            osIntegration.openPath(installLocation.fullPath.toPath())
          }
        );
      }
      installLocation.errorMessage?.let { error ->
        CompositionLocalProvider(
          LocalTextStyle provides LocalTextStyle.current.copy(
            color = CrystalPalette.Statuses.yellowText.current
          )
        ) {
          // The error is drawn as tagged text in the yellow status colour supplied through
          // LocalTextStyle. Any link click in it is passed to the URI handler.
          TaggedText(
            text = error,
            onLinkClick = uriHandler::openUri
          )
        }
      }
    },
    innerContent = {
      Text(
        installLocation.displayPath.breakable(File.separatorChar),
        modifier = Modifier.heightIn(min = COPY_BUTTON_SIZE)
      )
    },
    contentPadding = PaddingValues(
      defaultFieldPaddings.calculateStartPadding(layoutDirection),
      0.unit,
      defaultFieldPaddings.calculateStartPadding(layoutDirection),
      defaultFieldPaddings.calculateBottomPadding(),
    )
  )
}
