/*
 * Draws the standard "more" icon, wrapped in a tooltip when tooltip text is given. Accessible text
 * is attached through semantics when accessibleContent is given, and by default it equals the
 * tooltip.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TooltipArea

/**
 * Icon drawing size shared by both branches of MoreIcon.
 */
val MORE_ICON_SIZE = 3.getUnit()
/**
 * Standard more icon (Horizontal vertical dots)
 *
 * @param tooltip tooltip text
 * @param accessibleContent accessible content for the icon
 */
@Composable
fun MoreIcon(tooltip: String?, accessibleContent: String? = tooltip) {
  val modifier =
    if (accessibleContent != null) {
      Modifier.semantics {
        text = AnnotatedString(accessibleContent)
      }
    }
    else {
      Modifier
    }
  val moreIconKey = GenericImageKeys.more
  // Without a tooltip the icon gets no contentDescription. With one, the tooltip text also serves
  // as its content description.
  if (tooltip == null) {
    Icon(moreIconKey, modifier = modifier, containerSize = 2.getUnit(), size = MORE_ICON_SIZE)
  }
  else {
    TooltipArea(tooltip) {
      Icon(moreIconKey, modifier = modifier, containerSize = 2.getUnit(), size = MORE_ICON_SIZE, contentDescription = tooltip)
    }
  }
}
