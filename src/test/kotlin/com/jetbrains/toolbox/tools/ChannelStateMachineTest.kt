/*
 * Drives channelStateMachine directly with events and checks the state it moves to. A call to
 * process that names an expected state is refused with StateMachineException unless that state is
 * the machine's current one. A call to queue changes the current state before it returns.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.StateMachineException
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path.Companion.toPath
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertSame

/** A worker's answer lands only while the channel's machine still holds the very state it was computed for. */
class ChannelStateMachineTest {
    private val tool = InstalledTool(
        toolId = ToolId("IDEA-U"), toolName = "IDE", icon = null, versionName = "2024.1", majorVersion = null,
        buildNumber = BuildNumber("241.1"), ordinalBuildNumber = null, launchCommandDefault = null,
        supportsRemoteDevelopment = null, javaPath = null, propertiesDetected = false,
    )
    private val channel = Channel(installationDirectory = "/tools/ide".toPath())
    /**
     * The answer a refresh worker would send: the channel with its tool and no change options.
     */
    private val refreshed = ChannelEvent.Refreshed(ToolInstance(channel, tool), ChangeOptions.noChanges)

    @Test
    fun `a refresh's answer is refused once a newer refresh or an equal state has replaced the one it was computed for`() {
        val machine = channelStateMachine(ChannelState.Refreshing(channel, tool, ChangeOptions.noChanges))
        val first = machine.state.value
        // A second Refresh replaces the state, so an answer computed for the first state is now
        // stale.
        machine.queue(ChannelEvent.Refresh)
        val second = machine.state.value
        assertFailsWith<StateMachineException> { machine.process(refreshed, first) }
        // The refused answer leaves the state as it was.
        assertSame(second, machine.state.value)

        machine.process(refreshed, second)
        machine.queue(ChannelEvent.Refresh)
        val third = machine.state.value
        // The new Refreshing state equals the first by value, yet the next line shows that an
        // answer for the older object is still refused.
        assertEquals(first, third)
        assertFailsWith<StateMachineException> { machine.process(refreshed, first) }
        // An answer for the current object lands and leaves the channel idle.
        machine.process(refreshed, third)
        assertIs<ChannelState.Idle>(machine.state.value)
    }

    /** The local scan reports an installed tool's directory gone (deleted by hand): the idle channel ends. */
    @Test
    fun `an idle channel whose directory is gone is uninstalled`() {
        val machine = channelStateMachine(ChannelState.Idle(channel, tool, ChangeOptions.noChanges))
        machine.process(ChannelEvent.Uninstalled)
        assertIs<ChannelState.Uninstalled>(machine.state.value)
    }

    /** The channel changes (here its arguments) while an update is configured: configurators still get the tool from before it. */
    @Test
    fun `configuring after an update keeps the pre-update instance when the instance changes`() {
        // The pre-update instance differs in build number, so it cannot be mistaken for the
        // current tool.
        val before = ToolInstance(channel, tool.copy(buildNumber = BuildNumber("233.1")))
        val machine = channelStateMachine(ChannelState.ConfiguringAfterUpdate(channel, tool, ChangeOptions.noChanges, before))
        // Only the launch arguments change; the state must stay ConfiguringAfterUpdate and keep
        // its previous instance.
        machine.process(ChannelEvent.ToolInstanceChanged(ToolInstance(channel.copy(launchArguments = listOf("-a")), tool)))
        assertEquals(before, assertIs<ChannelState.ConfiguringAfterUpdate>(machine.state.value).previousToolInstance)
    }
}
