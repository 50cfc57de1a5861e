/*
 * Holds a single stored composable lambda that draws the filter icon at 8 units, so every
 * reference reuses that one instance.
 */
package com.jetbrains.toolbox.feature.academy.ui

import androidx.compose.runtime.Composable
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.feature.academy.ui.images.AcademyImageKeys
import org.jetbrains.crystal.Icon

internal object `ComposableSingletons$CourseCatalogScreenKt` {
	val `lambda$980404116`: @Composable () -> Unit = {
		Icon(AcademyImageKeys.filter, size = 8.unit)
	}
}
