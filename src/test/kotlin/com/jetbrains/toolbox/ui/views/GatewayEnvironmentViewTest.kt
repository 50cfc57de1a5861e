/*
 * Builds a fake remote environment that is Active while its agent is in Error, with a connection
 * failure as its description and Disconnect and Reconnect as its actions, each recording its id
 * when run. A provider view manager is built over a fake environment manager that lists one
 * provider holding that environment. The environment's view is then rendered on its Tools tab in a
 * Compose scene. The test checks that the failure text appears and that clicking the single
 * Reconnect node runs only Reconnect. The scene is closed and the coroutine scope cancelled in
 * finally.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import com.jetbrains.app.desktop.compose.input.KeyboardRuntime
import com.jetbrains.app.desktop.compose.input.LocalKeyboardRuntime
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
import com.jetbrains.toolbox.platform.ui.images.impl.ImageResolver
import com.jetbrains.toolbox.platform.ui.images.impl.LocalImageResolver
import com.jetbrains.toolbox.platform.ui.theme.ThemeData
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.gateway.ProviderViewManagerImpl
import java.net.ConnectException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import org.jetbrains.crystal.theme.CrystalTheme

class GatewayEnvironmentViewTest {
    @Test
    fun `the Tools tab of an environment in Error shows the failure and its Reconnect runs the environment's Reconnect`() = runBlocking<Unit> {
        // A SupervisorJob keeps one failing child from cancelling the view's other coroutines; the
        // scope is cancelled at the end.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val id = DevEnvironmentId(DevEnvironmentProviderId("ssh"), "box")
        // Each action's callback appends its id here, so the final check shows which action the
        // click ran and how many times.
        val ran = mutableListOf<BuiltinActionId>()
        // The description holds a ConnectException, whose text the Tools tab is expected to show
        // while the agent is in Error.
        val environment = fake<DevEnvironment>(
            "getId" to id, "getState" to MutableStateFlow(StandardRemoteEnvironmentState.Active),
            "getAgentState" to MutableStateFlow(StandardAgentState.Error), "getName" to MutableStateFlow("box"),
            "getDescriptionState" to MutableStateFlow(EnvironmentDescription.Error(ConnectException("Connection refused"))),
            "getRawInterfaces" to MutableStateFlow(null), "getAdditionalInformation" to null, "getFeatures" to null,
            "getActions" to MutableStateFlow(listOf(BuiltinActionId.DISCONNECT, BuiltinActionId.RECONNECT).map { action ->
                simpleAction(action, notr(action.name)) { ran += action }
            }),
        )
        // Any call named with the getId prefix gets the provider id's string, and every other
        // unlisted call throws, so unexpected use of the provider fails the test.
        val provider = fake<DevEnvironmentProvider>("getEnvironments" to MutableStateFlow(listOf(environment))) { name, _ ->
            if (name.startsWith("getId")) id.providerId.id else error("unexpected call $name") // a value class's getter
        }
        // Only the environment manager is given data; the other collaborators are bare fakes,
        // followed by the system clock and the test's scope.
        val manager = ProviderViewManagerImpl(
            fake<DevEnvironmentManager>("getProviders" to MutableStateFlow(listOf(provider))),
            fake(), fake(), fake(), fake(), fake(), fake(), fake(), fake(), Clock.System, scope,
        )
        // The view is looked up by the same id the fake environment reports, so the manager must
        // find it through the one listed provider.
        val view = manager.environmentView(id, scope)
        // The navigator reports the environment's screen as current, has no previous screen, and
        // accepts title updates.
        val navigator = fake<Navigator>(
            "getCurrent" to MutableStateFlow(Screen.GatewayEnvironment(id)), "getPreviousScreen" to MutableStateFlow(null), "setScreenTitle" to Unit,
        )
        val scene = ImageComposeScene(600, 800) {
            CompositionLocalProvider(
                LocalNavigator provides navigator, LocalKeyboardRuntime provides KeyboardRuntime(), LocalOsIntegration provides fake(),
                LocalImageResolver provides ImageResolver(ThemeData(dark = false)),
            ) {
                CrystalTheme {
                    // The Tools tab is preselected through the mutable state, so the first render
                    // shows it without a tab click.
                    GatewayEnvironmentView(
                        view, fake(), MutableStateFlow(null), MutableStateFlow(null), MutableStateFlow(null), mutableStateOf(GatewayEnvironmentTab.Tools), fake(),
                    )
                }
            }
        }
        try {
            scene.render()
            // Merged semantics put a button's label and its click action on the same node.
            val nodes = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }
            // Turns a node's text list into plain strings; a node without text gives an empty
            // list.
            fun SemanticsNode.texts() = config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text }
            // The exception's simple class name and its message are expected together in one text.
            assertTrue(nodes.any { "ConnectException: Connection refused" in it.texts() })
            // single fails if the label appears on no clickable node or on more than one; invoking
            // its click action runs what a mouse click would.
            nodes.single { it.texts() == listOf("Reconnect") && SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
            // Disconnect must not have run, and Reconnect must have run exactly once.
            assertEquals(listOf(BuiltinActionId.RECONNECT), ran)
        } finally {
            scene.close()
            // Cancelled after the scene is closed, so the view's coroutines end with the test.
            scope.cancel()
        }
    }
}
