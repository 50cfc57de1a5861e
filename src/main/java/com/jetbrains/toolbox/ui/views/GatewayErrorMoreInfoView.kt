package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.platform.ui.theme.BackgroundColors
import com.jetbrains.toolbox.ui.components.RenderGradientSpots
import com.jetbrains.toolbox.ui.components.fromPluginColors
import com.jetbrains.toolbox.ui.components.gateway.ThrowableMessageContent

/**
 * The full page of a remote provider's error: the provider's name over the error's details and the action that
 * restarts the provider, drawn on the provider's background.
 */
@Composable
fun GatewayErrorMoreInfoView(
    providerName: String,
    backgroundColors: BackgroundColors,
    error: Throwable,
    restartAction: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier.fillMaxSize()) {
        RenderGradientSpots(backgroundColors.fromPluginColors(), Modifier.matchParentSize())
        Column(Modifier.padding(2.unit)) {
            Text(providerName, style = MaterialTheme.typography.h5)
            ThrowableMessageContent(error, Modifier.padding(top = 1.unit), environmentViewModel = null, restartAction = restartAction)
        }
    }
}
