package com.jetbrains.toolbox.viewmodel.gateway

import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.gateway.BuiltinActionId
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.gateway.wrapper.simpleAction
import com.jetbrains.toolbox.i18n.notr
import java.net.ConnectException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock

class ProviderViewManagerImplTest {
    @Test
    fun `an environment in Error gives its view model the failure and the environment's Reconnect`() = runBlocking<Unit> {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val id = DevEnvironmentId(DevEnvironmentProviderId("ssh"), "box")
        val failure = ConnectException("Connection refused")
        val ran = mutableListOf<BuiltinActionId>()
        val environment = fake<DevEnvironment>(
            "getId" to id, "getState" to MutableStateFlow(StandardRemoteEnvironmentState.Active),
            "getAgentState" to MutableStateFlow(StandardAgentState.Error), "getName" to MutableStateFlow("box"),
            "getDescriptionState" to MutableStateFlow(EnvironmentDescription.Error(failure)), "getRawInterfaces" to MutableStateFlow(null),
            "getActions" to MutableStateFlow(listOf(BuiltinActionId.DISCONNECT, BuiltinActionId.RECONNECT).map { action ->
                simpleAction(action, notr(action.name)) { ran += action }
            }),
        )
        val provider = fake<DevEnvironmentProvider>("getEnvironments" to MutableStateFlow(listOf(environment))) { name, _ ->
            if (name.startsWith("getId")) id.providerId.id else error("unexpected call $name") // a value class's getter
        }
        val manager = ProviderViewManagerImpl(
            fake<DevEnvironmentManager>("getProviders" to MutableStateFlow(listOf(provider))),
            fake(), fake(), fake(), fake(), fake(), fake(), fake(), fake(), Clock.System, scope,
        )
        try {
            val view = manager.environmentView(id, scope)
            assertSame(failure, (view.state.value.description as EnvironmentDescription.Error).error)
            view.reconnect()
            assertEquals(listOf(BuiltinActionId.RECONNECT), ran)
        } finally {
            scope.cancel()
        }
    }
}
