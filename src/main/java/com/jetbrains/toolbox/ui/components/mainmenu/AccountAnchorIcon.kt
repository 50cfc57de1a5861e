/*
 * Picks the small icon shown for an account. It shows a settings icon while the JetBrains account
 * is anonymous or still signing in, and a generated avatar for a signed-in JetBrains account.
 * Enterprise accounts get a company logo or avatar. AccountAnchorIcon branches on the account
 * subtype and hands every enterprise case to CompanyIcon, which uses the logo when one is present
 * and an avatar otherwise.
 */
package com.jetbrains.toolbox.ui.components.mainmenu

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.mime.internal.DataUri
import com.jetbrains.toolbox.ui.accounts.Account
import com.jetbrains.toolbox.ui.components.ImageFromDataUrl
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
internal fun AccountAnchorIcon(
  account: Account,
  size: Dp,
  settingsTint: Color = Color.Unspecified,
) {
  when (account) {
    is Account.JetBrainsAnonymous -> {
      Icon(
        key = GenericImageKeys.settings,
        size = size,
        tint = settingsTint,
      )
    }

    is Account.JetBrainsAuthenticating -> {
      Icon(
        key = GenericImageKeys.settings,
        size = size,
        tint = settingsTint,
      )
    }

    is Account.JetBrains -> {
      Avatar(
        name = account.name,
        seed = account.email,
        size = size,
      )
    }

    is Account.Enterprise -> {
      // Here the seed is the account name, while the authenticating and expired branches leave
      // seed to default to the company name.
      CompanyIcon(
        logoUrl = account.companyLogoUrl,
        size = size,
        name = account.companyName,
        seed = account.name,
      )
    }

    is Account.EnterpriseAuthenticating -> {
      CompanyIcon(
        logoUrl = account.companyLogoUrl,
        size = size,
        name = account.companyName,
      )
    }

    is Account.ExpiredEnterprise -> {
      val companyName = account.companyName
      // With no company name there is nothing to build an avatar from, so a yellow warning icon is
      // shown instead.
      if (companyName == null) {
        Icon(
          key = GenericImageKeys.warning,
          size = size,
          tint = CrystalPalette.Statuses.yellow.current,
        )
      } else {
        CompanyIcon(
          logoUrl = account.companyLogoUrl,
          size = size,
          name = companyName,
        )
      }
    }
  }
}

@Composable
internal fun CompanyIcon(
  logoUrl: DataUri?,
  size: Dp,
  name: String,
  seed: String? = name,
) {
  // A null logo falls back to an avatar built from name and seed; a present logo is drawn at the
  // requested size through Modifier.size.
  if (logoUrl == null) {
    Avatar(
      name = name,
      size = size,
      seed = seed
    )
  } else {
    ImageFromDataUrl(
      imageContent = logoUrl,
      modifier = Modifier.size(size),
    )
  }
}
