/*
 * Checks that turning on updateAllAutomatically in the settings flow makes
 * AutoUpdateToolsAppSettingSubscription switch auto-update on for the ide channel and leave the
 * toolbox channel alone. A fake ToolManager answers getModel with a fixed map of two channels. It
 * turns each changeChannelSettings call into a queued pair: the channel id and the autoUpdate
 * value that the call's transform produces.
 */
package com.jetbrains.toolbox.subscriptions

import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelId
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import okio.Path.Companion.toPath
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class AutoUpdateToolsAppSettingSubscriptionTest {
    @Test
    fun `turning on update all automatically turns on every tool's auto-update but the program's own`() {
        val ide = ChannelId("ide")
        // A blocking queue lets the test wait, with a timeout, for the changes the subscription
        // makes.
        val changed = LinkedBlockingQueue<Pair<ChannelId, Boolean>>()
        val toolManager = fake<ToolManager> { name, args ->
            when (name.substringBefore('-')) { // ChannelId is a value class: its functions' names are mangled
                "getModel" -> MutableStateFlow(mapOf(ide to null, WellKnownChannelId.toolbox to null))
                "changeChannelSettings" -> {
                    @Suppress("UNCHECKED_CAST") val transform = args[1] as (Channel) -> Channel
                    // The id arrives as its underlying String and is wrapped again. Applying the
                    // transform to a default Channel shows the autoUpdate value the subscription
                    // sets.
                    changed.add(ChannelId(args[0] as String) to transform(Channel(installationDirectory = "/tools/ide".toPath())).autoUpdate)
                }
                else -> error(name)
            }
        }
        val settings = MutableStateFlow(SelfSettings())
        // Unconfined: its first value, the one it skips, is read before the constructor returns
        AutoUpdateToolsAppSettingSubscription(settings, toolManager, CoroutineScope(Dispatchers.Unconfined))
        settings.update { it.copy(tools = it.tools.copy(updateAllAutomatically = true)) }
        assertEquals(ide to true, changed.poll(5, TimeUnit.SECONDS))
        // Nothing more arrives within 300 ms, so the toolbox channel, though it is in the model,
        // gets no change.
        assertNull(changed.poll(300, TimeUnit.MILLISECONDS))
    }
}
