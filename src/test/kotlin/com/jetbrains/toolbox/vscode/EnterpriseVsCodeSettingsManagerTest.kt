/*
 * Checks that organisation-supplied editor settings are merged into the user's settings.json once
 * per value. Keys the organisation does not set are kept. A value already applied is not written
 * again after the user changes it, but a new value is. The manager works through a forwarding file
 * system that moves every path under a temporary directory. It remembers applied settings in an
 * in-memory cache that lives as long as the test instance.
 */
package com.jetbrains.toolbox.vscode

import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.manager.CacheManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.vscode.enterprise.configuration.EnterpriseAlreadyAppliedVsCodeSettingsCache
import com.jetbrains.toolbox.vscode.enterprise.configuration.EnterpriseVsCodeSettingsManager
import com.jetbrains.toolbox.vscode.enterprise.configuration.SettingsForTool
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import okio.FileSystem
import okio.ForwardingFileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class EnterpriseVsCodeSettingsManagerTest {
    private val temp = Files.createTempDirectory("vscode-settings-test").toOkioPath()

    // the user's real folders are mapped below the temporary directory
    private val fileSystem = object : ForwardingFileSystem(FileSystem.SYSTEM) {
        // Maps a path by dropping leading slashes, turning colons into underscores and resolving
        // the result under temp. For example, /home/me/x becomes temp/home/me/x, and a path
        // starting with C: begins with C_.
        override fun onPathParameter(path: Path, functionName: String, parameterName: String): Path =
            temp / path.toString().trimStart('/').replace(':', '_')
    }
    /**
     * Applied settings start empty, so the first applySettings finds nothing already applied.
     */
    private val cache = object : CacheManager<List<SettingsForTool>> {
        override val cache = MutableStateFlow(emptyList<SettingsForTool>())
    }
    private val manager = EnterpriseVsCodeSettingsManager(EnterpriseAlreadyAppliedVsCodeSettingsCache(cache), fileSystem)
    /**
     * The !! throws if no user data directory is known for this editor on the current OS. The path
     * is then redirected by the file system above.
     */
    private val settingsFile = vsCodeLikeUserDataDirectory(WellKnownApplications.vsCode)!! / "User" / "settings.json"

    private val toolInstance = ToolInstance(
        Channel(installationDirectory = temp / "code"),
        InstalledTool(
            toolId = WellKnownApplications.vsCode, toolName = "Editor", icon = null, versionName = "1.0", majorVersion = null,
            buildNumber = BuildNumber("1.0"), ordinalBuildNumber = null, launchCommandDefault = null,
            supportsRemoteDevelopment = null, javaPath = null, propertiesDetected = false,
        ),
    )

    /**
     * Every setting becomes a JSON string value.
     */
    private fun config(vararg settings: Pair<String, String>) =
        ToolV2(WellKnownApplications.vsCode, BuildNumber("1.0"), vscodeSettings = settings.associate { it.first to JsonPrimitive(it.second) })

    private fun readSettings() = Json.parseToJsonElement(fileSystem.read(settingsFile) { readUtf8() }).jsonObject

    @Test
    fun `the organisation's settings are written once and the user's own settings stay`() = runBlocking {
        // Creates the parent folders and a user file with two keys before any settings are
        // applied.
        fileSystem.createDirectories(settingsFile.parent!!)
        fileSystem.write(settingsFile) { writeUtf8("""{"editor.fontSize": 14, "telemetry.level": "all"}""") }

        manager.applySettings(config("telemetry.level" to "off"), toolInstance)
        assertEquals(JsonPrimitive("off"), readSettings()["telemetry.level"])
        // The number 14 shows that a key the organisation does not set keeps its value.
        assertEquals(JsonPrimitive(14), readSettings()["editor.fontSize"])

        // the user sets it back; the same value from the organisation is not written again, a new one is
        fileSystem.write(settingsFile) { writeUtf8("""{"telemetry.level": "all"}""") }
        manager.applySettings(config("telemetry.level" to "off"), toolInstance)
        // The user's all survives the repeated apply because the cache already lists off as
        // applied.
        assertEquals(JsonPrimitive("all"), readSettings()["telemetry.level"])
        // A different value counts as new and overwrites the user's choice.
        manager.applySettings(config("telemetry.level" to "error"), toolInstance)
        assertEquals(JsonPrimitive("error"), readSettings()["telemetry.level"])
    }
}
