/*
 * Turns each UI event from a collected flow into a window action on the Toolbox UI: show, hide,
 * hide and dispose, or switch to the Services tab. Any other event is ignored.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.ToolboxUi
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import org.tinylog.kotlin.Logger

internal class UiEventCollector(
    private val ui: ToolboxUi
) : FlowCollector<UIEvent> {
    @Throws(CancellationException::class)
    override suspend fun emit(event: UIEvent) {
        if (event == UIEvent.ShowWindow) {
            ui.showWindow()
        } else if (event == UIEvent.HideWindow) {
            ui.hideWindow()
        } else if (event == UIEvent.HideAndDisposeWindow) {
            ui.hideAndDispose()
        } else if (event == UIEvent.SwitchToServicesTab) {
            // Tab switch errors are logged and swallowed, so the flow collection keeps running for
            // later events.
            try {
                ui.navigator.changeTab(Tab.Services)
            } catch (t: Throwable) {
                Logger.error(t, "Failed to switch to Service tab")
            }
        }
    }
}
