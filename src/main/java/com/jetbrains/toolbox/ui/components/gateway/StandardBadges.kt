/*
 * Prebuilt badges with fixed colors and labels translated through LocalI18n; each sets its own
 * test tag first and then chains the caller's modifier after it.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.jetbrains.toolbox.ui.LocalI18n

object StandardBadges {
  @Composable
  fun New(modifier: Modifier = Modifier) {
    Badge(
      contentColor = BadgeColors.Content.White.current, backgroundColor = BadgeColors.Background.Pink.current,
      modifier = Modifier.testTag("New").then(modifier)
    ) {
      BadgeText(LocalI18n.current.tr("New"))
    }
  }

  @Composable
  fun Free(modifier: Modifier = Modifier) {
    val i18n = LocalI18n.current
    // The untranslated message is both the test tag and the translation key, so tests find the
    // badge in any locale.
    val message = "Non-commercial: free"
    InfoBadge(
      contentColor = BadgeColors.Content.Green.current, backgroundColor = BadgeColors.Background.Green.current,
      tooltipText = i18n.tr("Free license for non-commercial usage"),
      modifier = Modifier.testTag(message).then(modifier)
    ) {
      BadgeText(i18n.tr(message))
    }
  }
}
