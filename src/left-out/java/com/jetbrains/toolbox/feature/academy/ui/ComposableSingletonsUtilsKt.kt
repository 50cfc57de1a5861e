/*
 * Stores the content of a completion row: a green checkmark icon followed by a translated
 * "Completed 100%" secondary label in body2 style.
 */
package com.jetbrains.toolbox.feature.academy.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.localI18n
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.defaultIconSize
import org.jetbrains.crystal.theme.CrystalPalette

internal object `ComposableSingletons$UtilsKt` {
	/**
	 * The RowScope receiver means this can only run inside a Row, which places the icon and text
	 * side by side.
	 */
	val `lambda$_88031717`: @Composable RowScope.() -> Unit = {
		Icon(
			GenericImageKeys.checkmark,
			tint = CrystalPalette.Statuses.green.current,
			containerSize = defaultIconSize
		)
		SecondaryText(localI18n.current.tr("Completed 100%"), style = MaterialTheme.typography.body2)
	}
}
