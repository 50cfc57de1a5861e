package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.layout.VSpacer

@JvmField
val wizardNavigatorSpacer: @Composable AnimatedVisibilityScope.() -> Unit =  @Composable {
        // Takes up the wizard navigator's height while this content is visible.
        VSpacer(DefaultWizardNavigatorHeight)
    }

@JvmField
val emptyWizardContent: @Composable () -> Unit =  @Composable {
}
