/*
 * Shows a one-button alert dialog whose look follows the alert level: ERROR and WARNING use their
 * own dialogs, and INFO uses the generic Dialog. Each branch prefixes the localized title with the
 * provider name through prefixedDialogTitle and renders the description trees with
 * DescriptionList. Any other alert level draws nothing.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.manager.AlertLevel
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.localI18n

@Composable
fun AlertDialog(
  alertLevel: AlertLevel,
  providerName: String?,
  title: LocalizableString,
  content: List<DescriptionTree>,
  okButtonText: LocalizableString,
  onOkClick: () -> Unit,
) {
  // The i18n instance is read once from the composition local, so the title in every branch and
  // the INFO button label are localized the same way.
  val i18n = localI18n.current
  if (alertLevel == AlertLevel.ERROR) {
    ErrorDialog(
      confirm = onOkClick,
      titleContent = { Text(text = prefixedDialogTitle(providerName, title.localize(i18n))) },
      primaryButtonLabel = okButtonText,
      bodyContent = { DescriptionList(description = content) },
    )
  }
  else if (alertLevel == AlertLevel.WARNING) {
    WarningDialog(
      confirm = onOkClick,
      titleContent = { Text(text = prefixedDialogTitle(providerName, title.localize(i18n))) },
      primaryButtonLabel = okButtonText,
      bodyContent = { DescriptionList(description = content) },
    )
  }
  else if (alertLevel == AlertLevel.INFO) {
    // Dialog takes the button label already localized, unlike the other two dialogs, which receive
    // the LocalizableString. Its action callback gets one argument, which is ignored.
    Dialog(
      primaryButton = okButtonText.localize(i18n),
      // wraps onOkClick in a lambda remembered per onOkClick instance
      onPrimaryAction = remember(onOkClick) { { _ -> onOkClick() } },
      titleContent = { Text(text = prefixedDialogTitle(providerName, title.localize(i18n))) },
      content = { DescriptionList(description = content) },
    )
  }
}
