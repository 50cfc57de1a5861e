/*
 * Registers a native messaging host through one create-file strategy and a Chrome manifest
 * creator, then parses the file that was written and checks its name, path, type and allowed
 * origins. The origins come from the allowedBrowserExtensions internal setting, stored in a
 * settings file in the temporary folder before the registration.
 */
package com.jetbrains.toolbox.extension

import com.jetbrains.toolbox.ExecutablePathProvider
import com.jetbrains.toolbox.extension.manifest.ManifestMetadataProvider
import com.jetbrains.toolbox.extension.manifest.creator.ChromeManifestCreator
import com.jetbrains.toolbox.extension.registration.NativeMessagingHostRegistrarImpl
import com.jetbrains.toolbox.extension.registration.strategy.CreateFileStrategy
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.settings.SettingsStorage
import com.jetbrains.toolbox.settings.updateInternalSettings
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals

class NativeMessagingHostRegistrarTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `the browser's manifest names the program and the allowed extensions`() {
        val settings = SettingsManagerImpl(SettingsStorage(dir.toOkioPath() / ".settings.json", FileSystem.SYSTEM))
        settings.updateInternalSettings { it.copy(allowedBrowserExtensions = listOf("abc")) }
        // The path provider returns a fixed executable path, and the host name becomes the
        // manifest's name.
        val metadata = ManifestMetadataProvider(ExecutablePathProvider { "/opt/program/bin/program" }, "com.example.host")
        // The NativeMessagingHosts folder does not exist in the fresh folder, so the registration
        // has to create it.
        val manifest = dir.toOkioPath() / "NativeMessagingHosts" / "com.example.host.json"

        // A single strategy, so the file it writes is the only place the manifest can come from.
        NativeMessagingHostRegistrarImpl(manifest, listOf(CreateFileStrategy(ChromeManifestCreator(metadata, settings), FileSystem.SYSTEM))).register()

        val json = Json.parseToJsonElement(FileSystem.SYSTEM.read(manifest) { readUtf8() }).jsonObject
        assertEquals(JsonPrimitive("com.example.host"), json["name"])
        assertEquals(JsonPrimitive("/opt/program/bin/program"), json["path"])
        assertEquals(JsonPrimitive("stdio"), json["type"])
        assertEquals(JsonArray(listOf(JsonPrimitive("chrome-extension://abc/"))), json["allowed_origins"])
    }
}
