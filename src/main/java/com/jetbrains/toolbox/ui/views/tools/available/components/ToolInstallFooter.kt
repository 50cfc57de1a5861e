/*
 * Shows the footer of an available tool: a full-width box that fades between an install button and
 * an install progress view, depending on whether the view state carries install progress. Clicking
 * the button passes the distribution id to onInstall, tagged as a mouse action. Cancelling from
 * the progress view passes the channel id to onCancel with whatever UIGenerator the progress view
 * reports.
 */
package com.jetbrains.toolbox.ui.views.tools.available.components

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.DpOffset
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.ui.views.tools.components.InstallProgress
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.tools.ToolInstallFooterViewState
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.largeButtonMinHeight

@Composable
fun ToolInstallFooter(
    viewState: ToolInstallFooterViewState,
    onInstall: (DistributionId, UIGenerator) -> Unit,
    onCancel: (ChannelId, UIGenerator) -> Unit
) {
    // Whether progress is present is the only thing that decides which child is visible, so
    // exactly one of the two fade blocks is shown at a time.
    val isInstalling = viewState.installProgress != null
    // The height is fixed to a large button's minimum, so the footer keeps the same size when the
    // button gives way to the progress view.
    Box(
        modifier = Modifier.fillMaxWidth().height(largeButtonMinHeight),
        contentAlignment = Alignment.CenterStart
    ) {

        FastFadeInOut(visible = !isInstalling) {
            TooltipArea(
                text = viewState.installTooltipText
            ) {
                Button(
                    modifier = Modifier.testTag("installButton"),
                    textContent = viewState.installText,
                    primary = true,
                    large = true,
                    onClick = { onInstall(viewState.distributionId, UIGenerator.MOUSE) }
                )
            }
        }

        FastFadeInOut(visible = isInstalling) {
            // The progress view is drawn only while progress is present. A cancel request is
            // dropped when channelId is null, so onCancel never receives a null channel.
            viewState.installProgress?.let { installProgress ->
                InstallProgress(
                    state = installProgress,
                    tooltipPlacement = TooltipPlacement.CursorPoint(
                        DpOffset(1.unit, (-1).unit),
                        alignment = Alignment.TopEnd
                    ),
                    onCancel = { uiGenerator ->
                        viewState.channelId?.let { channelId ->
                            onCancel(channelId, uiGenerator)
                        }
                    }
                )
            }
        }
    }
}
