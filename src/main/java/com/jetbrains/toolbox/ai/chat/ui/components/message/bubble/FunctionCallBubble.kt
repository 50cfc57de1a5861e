/*
 * Renders a chat bubble summarising the calls held in a FunctionCallWidget's callsInfo map: a
 * status indicator followed by secondary text. StateIcon picks the indicator from each call's
 * completion flag and state. getText builds the label from each call's optional group and function
 * name. Both read the same callsInfo values, so icon and label always describe the same set of
 * calls.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.message.bubble

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ai.chat.message.FunctionResponseEvent
import com.jetbrains.toolbox.ai.chat.ui.widgets.MessageRosterWidget
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.Icon
import com.jetbrains.toolbox.ui.components.Loader
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun FunctionCallBubble(
    widget: MessageRosterWidget.FunctionCallWidget,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The 4.dp end padding separates the indicator from the label that follows it.
            StateIcon(widget, Modifier.padding(end = 4.dp))
            SecondaryText(getText(widget))
        }
    }
}

@Composable
private fun StateIcon(
    widget: MessageRosterWidget.FunctionCallWidget,
    modifier: Modifier = Modifier,
) {
    val callInfos = widget.callsInfo.values

    // With an empty callsInfo map, all() is true and any() is false, so the green checkmark shows.
    if (callInfos.all { it.completed }) {
        // A single failed call among the completed ones turns the whole bubble's icon into the
        // yellow warning.
        if (callInfos.any { it.state is FunctionResponseEvent.FailureEvent }) {
            Icon(
                GenericImageKeys.warning,
                modifier = modifier,
                tint = CrystalPalette.Statuses.yellow.current
            )
        } else {
            Icon(
                GenericImageKeys.checkmark,
                modifier = modifier,
                tint = CrystalPalette.Statuses.green.current,
            )
        }
    } else {
        // Average progress over the calls that report a progress value
        val mean = callInfos.mapNotNull { (it.state as? FunctionResponseEvent.ProgressBarEvent)?.progress }
            .let { if (it.isEmpty()) null else it.average() }?.toFloat()

        // For example, progress values 0.2 and 0.6 plus one call with no progress give a mean of
        // 0.4; if no call reports progress, null is passed.
        Loader(
            modifier = modifier,
            progress = mean,
        ) {}
    }
}

/**
 * A call with group "fs" and name "read" plus an ungrouped "list" gives "fs:read, list", since
 * joinToString separates items with ", " by default.
 */
private fun getText(widget: MessageRosterWidget.FunctionCallWidget): String =
    widget.callsInfo.values.joinToString { functionCallInfo ->
        val groupPrefix = functionCallInfo.group?.let { "$it:" } ?: ""
        groupPrefix + functionCallInfo.functionName
    }
