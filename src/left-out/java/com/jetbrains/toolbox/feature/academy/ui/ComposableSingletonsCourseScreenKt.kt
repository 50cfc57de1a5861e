/*
 * Keeps two fixed composable lambdas: a "more" icon labelled "Menu" sized for a medium icon
 * button, and an "Enroll" text label.
 */
package com.jetbrains.toolbox.feature.academy.ui

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.components.IconButtonSize
import com.jetbrains.toolbox.ui.localI18n
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.defaultIconSize

internal object `ComposableSingletons$CourseScreenKt` {
	val `lambda$1318415001`: @Composable () -> Unit = {
		Icon(GenericImageKeys.more, "Menu", defaultIconSize, containerSize = IconButtonSize.Medium.containerSize)
	}

	/**
	 * The label is translated through localI18n each time the lambda is composed, not once when
	 * the object is created.
	 */
	val `lambda$1725815773`: @Composable () -> Unit = {
		Text(localI18n.current.tr("Enroll"))
	}
}
