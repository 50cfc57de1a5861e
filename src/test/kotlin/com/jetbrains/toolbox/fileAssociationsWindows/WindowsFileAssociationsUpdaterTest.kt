/*
 * Installs a tool that declares the "txt" extension and checks the Windows registry entries the
 * updater writes for Open With. These are a ProgId named after the tool id and channel id, its
 * open command and display name, and the ProgId under the extension's `OpenWithProgids` key,
 * followed by one shell notification. After the file associations setting is turned off, a refresh
 * must remove both. An in-memory registry and settings stored in a temp dir replace the real
 * system. The remote feed and local item sources are empty, so only the direct install and refresh
 * calls produce changes. The updater runs on a job that is cancelled at the end.
 */
package com.jetbrains.toolbox.fileAssociationsWindows

import com.jetbrains.toolbox.ChannelInstallHistory
import com.jetbrains.toolbox.ChannelSettingsManagerBase
import com.jetbrains.toolbox.LocalApplicationsHistoryHolder
import com.jetbrains.toolbox.LocalChannel
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.LocalFeedItemsProvider
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.RemoteApplicationsAccess
import com.jetbrains.toolbox.RemoteFeed
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.feed.ApplicationPackage
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemoteOs
import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.settings.SettingsStorage
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath

class WindowsFileAssociationsUpdaterTest {
    /** The registry as a map of key to values; keys compare case-insensitively, as Windows does. */
    private class MemoryRegistry : Win32Registry {
        /**
         * Keyed by the lowercased subkey path; value names inside a key stay case-sensitive.
         */
        val keys = mutableMapOf<String, MutableMap<String, String>>()
        override fun readValue(hkey: Win32Registry.Hive, subKey: String, valueName: String, wow6432: Boolean) = keys[subKey.lowercase()]?.get(valueName)
        override fun writeValue(hkey: Win32Registry.Hive, subKey: String, valueName: String, value: String, wow6432: Boolean) {
            keys.getOrPut(subKey.lowercase()) { mutableMapOf() }[valueName] = value
        }
        override fun deleteKeyRecursively(hKey: Win32Registry.Hive, subKey: String) {
            // Removes the key and every key below it; matching on the prefix plus a backslash
            // keeps a sibling such as "IDE.ch-10" from being removed along with "IDE.ch-1".
            keys.keys.removeIf { it == subKey.lowercase() || it.startsWith(subKey.lowercase() + "\\") }
        }
        override fun deleteValue(hkey: Win32Registry.Hive, subKey: String, valueName: String) {
            keys[subKey.lowercase()]?.remove(valueName)
        }
        /**
         * A missing key lists as empty rather than null.
         */
        override fun listValues(hkey: Win32Registry.Hive, subKey: String, wow6432: Boolean) = keys[subKey.lowercase()]?.keys?.toList().orEmpty()
        /**
         * The rest of the interface throws, so any call to these members fails the test.
         */
        override fun readIntValue(hkey: Win32Registry.Hive, subKey: String, valueName: String, wow6432: Boolean): Int? = error("unused")
        override fun writeIntValue(hkey: Win32Registry.Hive, subKey: String, valueName: String, value: Int, wow6432: Boolean) = error("unused")
        override fun deleteKey(hkey: Win32Registry.Hive, subKey: String) = error("unused")
        override fun listKeys(hkey: Win32Registry.Hive, subKey: String, wow6432: Boolean): List<String> = error("unused")
        override fun loadAppKey(file: Path): Win32Registry.Hive.AppKey? = error("unused")
        override fun closeKey(hkey: Win32Registry.Hive.AppKey) = error("unused")
        override fun watchValue(hkey: Win32Registry.Hive, subKey: String, valueName: String, callback: (String?) -> Unit): AutoCloseable = error("unused")
        override fun watchIntValue(hkey: Win32Registry.Hive, subKey: String, valueName: String, callback: (Int?) -> Unit): AutoCloseable = error("unused")
    }

    @Test
    fun `an installed tool is offered in Open With for its feed extensions until the setting is turned off`() = runBlocking {
        val dir = Files.createTempDirectory("assoc")
        val registry = MemoryRegistry()
        // Counts calls to the callback that notifies the shell of changed associations.
        var shellNotified = 0
        // Real settings manager backed by a file in the temp dir, so the later settings change
        // goes through the same path as in the app.
        val settings = SettingsManagerImpl(SettingsStorage(dir.toOkioPath() / ".settings.json", FileSystem.SYSTEM))
        // The updater's coroutine context; cancelling it in the finally block stops whatever the
        // updater started.
        val job = Job()
        val updater = WindowsFileAssociationsUpdater(
            channelSettings = object : ChannelSettingsManagerBase {
                override suspend fun loadChannelSettings(item: LocalFeedItem) = ChannelSettings()
            },
            historyHolder = object : LocalApplicationsHistoryHolder {
                override fun getHistory(channel: LocalChannel) = ChannelInstallHistory { it.last() }
            },
            remotes = object : RemoteApplicationsAccess {
                // No remote feed and no local items, so the updater acts only on the calls made
                // below.
                override val remoteFeed = MutableStateFlow<RemoteFeed?>(null)
                override suspend fun updateRemoteFeed(reason: ModelUpdateReason?) = Unit
            },
            locals = object : LocalFeedItemsProvider {
                override val localItems = MutableStateFlow(emptyList<LocalFeedItem>())
            },
            windowsAssociations = WindowsAssociations(registry) { shellNotified++ },
            settingsManager = settings,
            coroutineContext = job,
        )
        try {
            val feedItem = RemoteFeedItem(
                toolId = ToolId("IDE"), name = "IDE", version = "2025.1", build = BuildNumber("251.1"),
                fileExtensions = setOf("txt"), addToOpenWith = true,
                `package` = ApplicationPackage(RemoteOs.Windows, ApplicationPackageType.Zip, "https://feed.local/ide.exe", 1, command = "bin/ide.exe"),
            )
            // The install directory is the temp dir and the channel id is "ch-1"; the ProgId below
            // joins the tool id and this channel id with a dot.
            val item = LocalFeedItem(feedItem, dir.toString(), LocalChannel(false, dir.toFile(), ToolId("IDE"), "ch-1", false))

            updater.onApplicationInstalled(item, ActionProgress())
            // The expected executable is the package's `command` resolved against the install
            // directory and normalized.
            val exe = dir.resolve("bin/ide.exe").toAbsolutePath().normalize()
            // The open command quotes the executable and passes the file as a quoted `%1`.
            assertEquals("\"$exe\" \"%1\"", registry.readValue(Win32Registry.Hive.HKCU, "Software\\Classes\\IDE.ch-1\\shell\\open\\command", ""))
            // The ProgId's default value is the tool name and version joined by a space.
            assertEquals("IDE 2025.1", registry.readValue(Win32Registry.Hive.HKCU, "Software\\Classes\\IDE.ch-1", ""))
            assertEquals(listOf("IDE.ch-1"), registry.listValues(Win32Registry.Hive.HKCU, "Software\\Classes\\.txt\\OpenWithProgids"))
            // One install gives exactly one shell notification.
            assertEquals(1, shellNotified)

            // A refresh with associations turned off removes what the install registered
            settings.updateSettings { it.copy(tools = it.tools.copy(createFileAssociations = false)) }
            // With the setting off, a refresh deletes the ProgId key and its entry under
            // `.txt\OpenWithProgids`.
            updater.onApplicationRefresh(item)
            assertNull(registry.readValue(Win32Registry.Hive.HKCU, "Software\\Classes\\IDE.ch-1", ""))
            assertEquals(emptyList(), registry.listValues(Win32Registry.Hive.HKCU, "Software\\Classes\\.txt\\OpenWithProgids"))
        } finally {
            job.cancel()
        }
    }
}
