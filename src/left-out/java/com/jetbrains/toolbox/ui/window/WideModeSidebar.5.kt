/*
 * Draws the sidebar anchor for an enterprise account that is still authenticating: an icon and the
 * company name side by side in a horizontal row. The row passes its icon size into the icon slot.
 * That slot shows an update glyph when a self-update is available, otherwise the company logo or a
 * name-based avatar. A separate wrapper puts a company-name caption under any content, visible
 * only in full sidebar mode, tinted with the alpha of LocalSidebarItemTextColor.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.ex.compose.unit
import com.jetbrains.toolbox.platform.mime.DataUri
import com.jetbrains.toolbox.ui.accounts.Account
import com.jetbrains.toolbox.ui.components.ImageFromDataUrl
import com.jetbrains.toolbox.ui.sidebar.SidebarMode
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.theme.CrystalPalette

// Text color of the current sidebar item; its alpha is applied to derived text colors such as the company name.
private val LocalSidebarItemTextColor: ProvidableCompositionLocal<Color> = compositionLocalOf { SidebarTextColor.unselected.current }

/**
 * Space between the icon and the text column in the anchor row.
 */
private val SidebarItemGap: Dp = 1.unit

/**
 * The account is destructured into company name and logo URL; overflow of the two-line,
 * middle-ellipsized name is reported through onTextOverflow.
 */
@Composable
private fun AuthenticatingEnterpriseAccountAnchorContent(
  account: Account.EnterpriseAuthenticating,
  appUpdates: SelfUpdateViewState,
  onTextOverflow: (isOverflowing: Boolean) -> Unit,
) = account.let { (companyName, companyLogoUrl) ->
  AnchorContentLayout(modifier = Modifier.testTag("ENTERPRISE_AUTHENTICATING_MENU_ANCHOR"), icon = {
    if (appUpdates is SelfUpdateViewState.UpdateAvailable) {
      // The glyph is tinted with the current content color through the color-filter hint, so it
      // follows the surrounding text color.
      Icon(JBIcon(
        source = IntelliJIcons.FileTypes.TypeProfile,
        hints = mapOf(SvgPainter.HINT_COLOR_FILTER_TINT to LocalContentColor.current)
      ), null, modifier = Modifier.size(it))
    }
    else {
      // Here it is the icon size supplied by AnchorContentLayout.
      CompanyIcon(logoUrl = companyLogoUrl, size = it, name = companyName)
    }
  }) {
    Text(companyName, maxLines = 2, overflow = EllipsisMiddle, onTextOverflow = onTextOverflow)
  }
}

@Composable
private fun withCompanyName(companyName: String?, modifier: Modifier = Modifier, textModifier: Modifier = Modifier, onOverflow: (Boolean) -> Unit, content: @Composable () -> Unit) {
  // With no company name the content is emitted as is, without the Column or caption.
  if (companyName == null) {
    content()
  }
  else {
    val modeSpec = LocalSidebarModeSpec.current
    // Alphas multiply: tertiary text at 0.6 inside an item whose text alpha is 0.5 gives a caption
    // at 0.3, so a dimmed item dims its caption too.
    val companyNameTextColor = CrystalPalette.General.tertiaryText.current.let {
      it.copy(alpha = it.alpha * LocalSidebarItemTextColor.current.alpha)
    }

    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      content()

      // The caption collapses outside SidebarMode.Full, and the change animates only when
      // modeSpec.animated is set.
      VerticalExpandShrink(visible = modeSpec.mode == SidebarMode.Full, animated = modeSpec.animated, modifier = Modifier.fillMaxWidth()) {
        CompositionLocalProvider(LocalTextStyle provides LocalTextStyle.current.copy(fontWeight = FontWeight.Normal,
                                                                                     fontSize = Unit.FontLabel,
                                                                                     textAlign = TextAlign.Start,
                                                                                     color = companyNameTextColor)) {
          // Marking the caption as a traversal group keeps it together for accessibility
          // traversal.
          Text(text = companyName,
               modifier = textModifier.padding(start = Unit.SpaceLarge).fillMaxWidth().semantics { isTraversalGroup = true },
               maxLines = 2, overflow = EllipsisMiddle, onTextOverflow = onOverflow)
        }
      }
    }
  }
}

@Composable
private fun CompanyIcon(logoUrl: DataUri?, size: Dp, name: String, seed: String = name) {
  // Without a logo, an avatar is drawn from the name, and the seed defaults to that same name.
  if (logoUrl == null) Avatar(name, seed = seed, size = size)
  else ImageFromDataUrl(url = logoUrl, modifier = Modifier.size(size))
}

@Composable
private fun AnchorContentLayout(modifier: Modifier = Modifier,
                                icon: @Composable (iconSize: Dp) -> Unit,
                                text: @Composable () -> Unit) =
  HorizontalZebra(SidebarItemGap, modifier = modifier) {
    icon(iconSize)
    // The text column is centered vertically against the icon, whatever its line count.
    Column(Modifier.align(Alignment.CenterVertically), verticalArrangement = Arrangement.Center) { text() }
  }
