/*
 * Switches the copy tooltip on or off by calling enableTooltip or disableTooltip, which receive
 * the same job and enabled states.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal fun updateCopyTooltipEnabled(
    enabled: Boolean,
    scope: CoroutineScope,
    enablingJob: MutableState<Job?>,
    delay: Long,
    isEnabled: MutableState<Boolean>,
    defaultTooltipText: String,
    tooltipText: MutableState<String>,
) {
    // The delay reaches only enableTooltip, while the default and current text states reach only
    // disableTooltip.
    if (enabled) {
        enableTooltip(scope, enablingJob, delay, isEnabled)
    } else {
        disableTooltip(defaultTooltipText, enablingJob, isEnabled, tooltipText)
    }
}
