/*
 * Checks that the settings tab of a connected remote environment shows the tools settings the
 * remote agent reports, and sends an edited install location back to it. A stubbed SettingsService
 * emits one fixed settings record and forwards each setInstallLocation call into a channel. Fake
 * raw interfaces hand this service, a disk usage service and an environment descriptor manager to
 * EnvironmentViewManagerImpl. The test waits for the settings view model and then for its tools
 * section. It checks that section, edits the location and waits for the channel to receive the new
 * value.
 */
package com.jetbrains.toolbox.viewmodel.settings

import com.jetbrains.toolbox.EnvironmentViewManagerImpl
import com.jetbrains.toolbox.UILicenseAgreementManager
import com.jetbrains.toolbox.agentNetworkApi.settings.DiskUsageService
import com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.DiskUsageDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LockableBooleanDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.SettingsDto
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.environment.dto.EnvironmentDescriptorDto
import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock

class RemoteSettingsTabTest {
    /**
     * Unlimited capacity means send never suspends, so setInstallLocation returns at once and the
     * value waits here until the test receives it.
     */
    private val locations = Channel<String>(Channel.UNLIMITED)

    private val settingsService = object : SettingsService {
        // A single emission, whose first value, /opt/tools, is what the tab must show as the
        // install location.
        override fun settings() = flowOf(SettingsDto("/opt/tools", "/home/me/tools", LockableBooleanDto(true, false), false))
        // Throws if reached, so any path in the test that calls it fails.
        override suspend fun getEnvironmentInfo() = throw UnsupportedOperationException()
        override suspend fun setInstallLocation(location: String) { locations.send(location) }
        override suspend fun validateInstallLocation(location: String) = null
        override suspend fun setUpdateAllAutomatically(value: Boolean) = Unit
        override suspend fun setInstantRollback(value: Boolean) = Unit
        override suspend fun setProxyPassword(password: String?) = Unit
        override fun environmentDescriptor() = flowOf(null)
    }

    @Test
    fun `a connected remote environment's settings tab shows and changes the agent's tools settings`() = runBlocking {
        // One SupervisorJob scope on Dispatchers.Default serves as both the connection scope and
        // the environment scope, and is cancelled in finally.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            // Disk usage reports zeros and false flags, values the test never asserts on.
            val diskUsage = fake<DiskUsageService>("diskUsage" to flowOf(DiskUsageDto(0, 0, 0, false, false, false)))
            val descriptors = fake<EnvironmentDescriptorManager>("getEnvironmentDescriptor" to MutableStateFlow(EnvironmentDescriptorDto()))
            val rawInterfaces = fake<RawInterfaces>(
                "getSettingsService" to settingsService, "getDiskUsageService" to diskUsage,
                "getEnvironmentDescriptorManager" to descriptors, "getConnectionScope" to scope,
            )
            val environment = fake<DevEnvironment>("getRawInterfaces" to MutableStateFlow(rawInterfaces), "getEnvironmentScope" to scope)
            val i18n = MutableStateFlow(I18n(Locale.ENGLISH))
            val manager = EnvironmentViewManagerImpl(
                DevEnvironmentId(DevEnvironmentProviderId("ssh"), "env"), environment, fake(), UILicenseAgreementManager(fake(), fake()), fake(), fake(), fake(), fake(),
                ToolInstallationDialog(fake(), fake(), i18n), fake(), i18n, fake(), fake(), fake(), Clock.System,
            )

            // withTimeout with a Long counts milliseconds, so 30_000 is 30 seconds. filterNotNull
            // skips nulls until a model is available.
            val model = withTimeout(30_000) { manager.getSettingsViewModel(scope).filterNotNull().first() }
            // The tools section can arrive after the model itself, so the test waits for the first
            // state that has it set.
            val tools = withTimeout(30_000) { model.state.first { it.tools != null }.tools!! }
            assertEquals("/opt/tools", tools.installLocation?.value)
            // The proxy section is expected to be null for this remote environment.
            assertEquals(null, model.state.value.proxy)

            // The edit should reach the agent through setInstallLocation. receive suspends until
            // the channel holds the value, for up to 30 seconds.
            model.tools.onInstallLocationChange("/data/tools")
            assertEquals("/data/tools", withTimeout(30_000) { locations.receive() })
        } finally {
            scope.cancel()
        }
    }
}
