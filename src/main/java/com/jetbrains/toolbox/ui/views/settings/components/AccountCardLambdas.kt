package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

import com.jetbrains.toolbox.platform.images.internal.ThirdPartyImageKeys

import org.jetbrains.crystal.Icon
import com.jetbrains.toolbox.ui.components.Loader
import org.jetbrains.crystal.defaultAvatarSize

/**
 * Lambdas used by the account card: the Google logo and the loading indicator.
 */
internal object AccountCardLambdas {
    /**
     * The description is non-null, so unlike the decorative icons this logo is announced by screen
     * readers.
     */
    @JvmField
    internal val googleLogo: @Composable (Dp) -> Unit = { _: Dp ->
        // The requested size is ignored; the logo always uses the default avatar size.
        Icon(key = ThirdPartyImageKeys.google, contentDescription = "Google logo", size = defaultAvatarSize)
    }

    /**
     * The AnimatedVisibilityScope receiver lets this be passed straight in as AnimatedVisibility
     * content, so the loader follows that show and hide animation.
     */
    @JvmField
    internal val loadingIndicator: @Composable AnimatedVisibilityScope.() -> Unit = {
        Loader()
    }
}
