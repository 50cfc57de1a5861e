/*
 * Holds one stored composable lambda that only shows CourseCatalogScreen.
 */
package com.jetbrains.toolbox.feature.academy.ui

import androidx.compose.runtime.Composable

internal object `ComposableSingletons$LearnScreenKt` {
	val `lambda$1839821920`: @Composable () -> Unit = {
		CourseCatalogScreen()
	}
}
