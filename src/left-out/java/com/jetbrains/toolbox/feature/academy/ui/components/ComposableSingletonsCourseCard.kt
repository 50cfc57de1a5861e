/*
 * Holds shared row content that draws the stats icon at the default icon size in the secondary
 * icon colour, then the translated "Beginner-friendly" label as secondary body2 text.
 */
package com.jetbrains.toolbox.feature.academy.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.defaultIconSize
import org.jetbrains.crystal.theme.CrystalPalette
import com.jetbrains.toolbox.feature.academy.ui.images.AcademyImageKeys
import com.jetbrains.toolbox.ui.LocalI18n

internal object `ComposableSingletons$CourseCardKt` {
  /**
   * Kept as one val in an object, so each caller reuses this lambda instead of building a new one.
   */
  internal val `lambda$157650803`: @Composable RowScope.() -> Unit =
    {
      Icon(
        AcademyImageKeys.stats,
        size = defaultIconSize,
        color = CrystalPalette.General.secondaryIcon.current,
      )
      SecondaryText(
        LocalI18n.current.tr("Beginner-friendly"),
        style = MaterialTheme.typography.body2,
      )
    }
}
