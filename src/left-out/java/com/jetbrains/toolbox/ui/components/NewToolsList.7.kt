/*
 * Renders a tool channel's active status as a name row with an optional cancel link, followed by a
 * progress bar. The bar is indeterminate unless the state is Measurable. Otherwise a sampled flow
 * of progress sets a target, and a remembered Animatable, moved by a LaunchedEffect keyed on that
 * target, supplies the value the bar draws.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ProgressIndicatorDefaults
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.ui.displayName
import com.jetbrains.toolbox.ui.localI18n
import kotlinx.coroutines.flow.sample
import org.jetbrains.crystal.LinkButton
import com.jetbrains.app.desktop.compose.getUnit

// Draws a channel's display name, a cancel link while it is downloading, and a progress bar
// that animates towards the channel's current progress.
@Composable
private fun ToolActiveStatusRow(status: ChannelState, onCancel: () -> Unit) {
    val i18n = localI18n.current
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
        modifier = Modifier
    ) {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier.fillMaxWidth()
        ) {
            // Weight 1 gives the name the leftover width, so the cancel link keeps its own size at
            // the row's end.
            Text(status.displayName(i18n), modifier = Modifier.weight(1f), style = MaterialTheme.typography.body2)
            if (status is ChannelState.Downloading)
                LinkButton(i18n.tr("Cancel"), onCancel)
        }
        // This is null when the state is not Measurable, and that case shows the indeterminate
        // bar.
        val progress = (status as? ChannelState.Measurable)?.progress
        val progressModifier = Modifier
            .padding(top = getUnit(0.5))
            .fillMaxWidth()
            .clip(RoundedCornerShape(ProgressIndicatorDefaults.StrokeWidth / 2))
        if (progress == null) {
            LinearProgressIndicator(modifier = progressModifier)
        } else {
            // Progress updates are sampled every 100 ms to limit recompositions
            val actionProgress by progress.value.sample(100).collectAsState(
                progress.value.value)

            // This is remembered without a key, so it is created once from the first sampled value
            // and keeps its position across recompositions.
            val animatedProgress = remember { Animatable(actionProgress) }

            // Each new sampled value cancels the running animation and starts another from the
            // current animated position.
            LaunchedEffect(actionProgress) {
                animatedProgress.animateTo(actionProgress, ProgressIndicatorDefaults.ProgressAnimationSpec)
            }

            // The tooltip gets the sampled target while the bar draws the animated value, so the
            // two can differ mid-animation.
            ProgressTooltip(actionProgress) {
                LinearProgressIndicator(
                    progress = animatedProgress.value,
                    modifier = progressModifier
                )
            }
        }
    }
}
