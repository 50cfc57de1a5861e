/*
 * Checks that advanced local settings persist. A custom request header typed into the view model
 * is read back by a fresh settings manager and sent by the header contributor. A log level or port
 * range equal to its default is stored as null, while other values are stored as given. withModel
 * builds the view model over a settings file in the test's temporary directory and cancels its
 * scope after the block. Each settingsAt call reads that file again.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.app.daemon.openssh.CommonOpenSshPathsProvider
import com.jetbrains.app.daemon.openssh.SshDefaults
import com.jetbrains.app.daemon.openssh.impl.SshExecutableValidatorImpl
import com.jetbrains.app.network.PortRange
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.ToolboxLoggingProvider
import com.jetbrains.toolbox.getDefaultLogLevel
import com.jetbrains.toolbox.network.UserProvidedCustomHeaderContributor
import com.jetbrains.toolbox.network.allHeadersFrom
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.io.TempDir
import org.tinylog.Level

class AdvancedSettingsViewModelTest {
    @TempDir
    lateinit var dir: Path

    /**
     * A getter, so it is computed from dir only when used, after JUnit has set it.
     */
    private val path get() = dir.toOkioPath() / ".settings.json"

    private fun <T> withModel(block: suspend (LocalAdvancedSettingsViewModel) -> T): T = runBlocking {
        val scope = CoroutineScope(Dispatchers.Default)
        try {
            val validator = SshExecutableValidatorImpl()
            // The same scope is passed twice, and one validator instance serves both the paths
            // provider and the view model.
            block(LocalAdvancedSettingsViewModel(settingsAt(path), RecordingStatistics(), ToolboxLoggingProvider(),
                CommonOpenSshPathsProvider(validator), validator, scope, scope))
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun `the additional header typed in the settings is sent with every request after a restart`() {
        withModel { model ->
            model.onAdditionalHeaderNameChange("X-Api-Key")
            model.onAdditionalHeaderValueChange("secret")
            // Polls a freshly read settings file every 10 ms for up to 5 seconds, so the loop ends
            // only once the value has been written to disk.
            withTimeout(5.seconds) { while (settingsAt(path).settings.value.advanced.apiKeyHeaderValue != "secret") delay(10) }
        }
        // Built after the scope is cancelled, this manager sees only what reached the file. The
        // expected map holds the one typed header and nothing else.
        val headers = allHeadersFrom(listOf(UserProvidedCustomHeaderContributor(settingsAt(path))))
        assertEquals(mapOf("X-Api-Key" to "secret"), headers)
    }

    @Test
    fun `a log level or port range equal to the default is stored as none, others by value`() {
        val default = Level.valueOf(Build.getDefaultLogLevel().uppercase())
        // Picks a level that always differs from the default: TRACE, or ERROR when TRACE is the
        // default.
        val other = if (default == Level.TRACE) Level.ERROR else Level.TRACE
        withModel { model ->
            model.onLoggingLevelChange(other)
            model.onSshDynamicPortForwardingRangeChange(PortRange(40000, 40100))
        }
        // The non-default level is stored under its enum name.
        assertEquals(other.name, settingsAt(path).settings.value.advanced.logLevel)
        assertEquals(PortRange(40000, 40100), settingsAt(path).settings.value.advanced.sshDynamicForwardingPortRange)

        withModel { model ->
            model.onLoggingLevelChange(default)
            model.onSshDynamicPortForwardingRangeChange(SshDefaults.defaultDynamicForwardingPortRange)
            // The state still shows the default range even though the file keeps none.
            assertEquals(SshDefaults.defaultDynamicForwardingPortRange, model.state.value.sshDynamicForwardingPortRange)
        }
        assertNull(settingsAt(path).settings.value.advanced.logLevel)
        assertNull(settingsAt(path).settings.value.advanced.sshDynamicForwardingPortRange)
    }
}
