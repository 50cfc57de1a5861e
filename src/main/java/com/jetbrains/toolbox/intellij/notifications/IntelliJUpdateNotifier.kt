/*
 * Watches the tool manager's model and, for each pending update of an IntelliJ-based tool, asks
 * the notifier to tell the running IDE that a restart is due. A channel-and-build pair goes into
 * the notified set only when the notifier reports success. So each pending build is announced at
 * most once, and a failed attempt is retried on the next model emission.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Tells a running IDE once that an update waits for it to restart.
 */
class IntelliJUpdateNotifier(
    private val notifier: IntelliJNotifier,
    toolManager: ToolManager,
    coroutineScope: CoroutineScope,
) {
    /**
     * The build is part of the key, so a newer pending build on the same channel is announced
     * again. The set is never cleared.
     */
    private val notified = mutableSetOf<Pair<ChannelId, String>>()

    init {
        coroutineScope.launch {
            toolManager.model.collect { model ->
                model.forEach { (channelId, state) ->
                    if (state !is ChannelState.PendingToolUpdate || state.tool.intellijExtension == null) return@forEach
                    val key = channelId to state.build.toString()
                    if (key in notified) return@forEach
                    if (notifier.notifyRestart(state.toToolInstance(), NotificationPayload())) {
                        Logger.info { "Told the IDE of $channelId about the pending update" }
                        notified += key
                    }
                }
            }
        }
    }
}
