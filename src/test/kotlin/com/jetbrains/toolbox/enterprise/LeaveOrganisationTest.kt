/*
 * Wires EnterpriseOnAuthStateChangeSetup to state flows for the organisation configuration and the
 * signed-in account, with fakes for collaborators the scenario doesn't need, and then changes both
 * flows. Signing out of an organisation whose server doesn't disable blocking login marks
 * onboarding as blocked and technical onboarding as unfinished. Dropping the configuration then
 * resets the enterprise caches.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManager
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseCleanupToolConfigurator
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsCleaner
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsPathResolver
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsManager
import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.manager.CacheManager
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogPresenter
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds

class LeaveOrganisationTest {
    @Test
    fun `signing out of an organisation that requires it blocks the program, and leaving it forgets what it answered`(@TempDir dir: Path) = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val config = MutableStateFlow<EnterpriseConfig?>(EnterpriseConfig(organisationConfig("http://org.local"), false, dir.resolve("org.json").toOkioPath()))
        val account = MutableStateFlow<ToolboxEnterpriseAccount?>(ToolboxEnterpriseAccount("u1", "Una", "una@org.local", "http://org.local"))
        // Storage is a real file in the temp folder, and the same StorageManager is handed to the
        // setup, so the test reads the onboarding flags the setup stores.
        val storage = StorageManager(dir.resolve("storage.json").toOkioPath(), FileSystem.SYSTEM, scope)
        // A cache of service names that reset empties, so the test can see when the enterprise
        // cache manager resets it.
        val services = object : CacheManager<List<String>> {
            override val cache = MutableStateFlow(listOf("ai"))
            override fun reset() { cache.value = emptyList() }
        }
        val asked = mutableListOf<String>()
        // The one cleanup configurator fills two parameters.
        val cleanup = EnterpriseCleanupToolConfigurator(emptyList(), fake())
        EnterpriseOnAuthStateChangeSetup(
            fake<ApplicationsRefresher>("scheduleApplicationsListRefresh" to Unit), fake<EnterpriseConfigManager>("getConfig" to config),
            fake<ToolboxEnterpriseAccountProvider>("getActiveAccount" to account), fake(), fake(),
            fake<ToolProcessManager>("getProcesses" to MutableStateFlow(emptySet<ToolProcess>())),
            fake<ToolManager>("getModel" to MutableStateFlow(emptyMap<ChannelId, ChannelState>())), cleanup, cleanup, fake(), fake(),
            fake<EnterpriseToolboxSettingsManager>("applySettings" to Unit),
            object : EnterpriseBlockingLoginChecker {
                // Always answers that blocking login is still on, and records each server it is
                // asked about.
                override suspend fun isBlockingLoginDisabled(serverUrl: String) = false.also { asked += serverUrl }
            },
            listOf(EnterpriseCacheManager(services)), EnterprisePluginSubscriptionsCleaner(FileSystem.SYSTEM, EnterprisePluginSubscriptionsPathResolver(fake())),
            EnterpriseLicenseLimitStatusManager(), fake<ToolboxVersionUpdateDialogPresenter>("hideDialog" to Unit), storage,
            CoroutineScope(scope.coroutineContext + Dispatchers.Unconfined),
        )

        // The setup follows both from their next change on (unconfined, it has read their first values when it returns).
        account.value = null
        // Waits for the stored onboarding state to turn blocked, failing after ten seconds instead
        // of hanging.
        withTimeout(10.seconds) { storage.storage.first { it.onboarding.isEnterpriseBlockedScreen } }
        assertEquals(false, storage.storage.value.onboarding.isTechnicalOnboardingFinished)
        // The checker is asked once, for the server in the current configuration.
        assertEquals(listOf("http://org.local"), asked)

        config.value = null
        // Losing the configuration resets each enterprise cache manager, which here empties the
        // service list.
        withTimeout(10.seconds) { services.cache.first { it.isEmpty() } }
        scope.cancel()
    }
}
