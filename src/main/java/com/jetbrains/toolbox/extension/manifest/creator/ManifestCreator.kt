/*
 * Builds the JSON native messaging manifest that a browser reads to find and start the program's
 * host. A shared abstract creator fills in the name, the description, the executable path and the
 * stdio type from the metadata provider. It also reads the allowed extension ids from the current
 * settings. Each browser's subclass supplies only the key of its allow list and the way one
 * extension id is written in it.
 */
package com.jetbrains.toolbox.extension.manifest.creator

import com.jetbrains.toolbox.extension.manifest.ManifestMetadataProvider
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The text of one browser's native messaging manifest. */
interface ManifestCreator {
    fun createManifest(): String
}

/**
 * A host the browser starts with stdio; [allowedKey] lists the extensions (from the internal setting
 * "allowed_browser_extensions") that may talk to it, in the browser's own form.
 */
abstract class NativeMessagingManifestCreator(
    private val manifestMetadataProvider: ManifestMetadataProvider,
    private val settingsManager: SettingsManager,
    private val allowedKey: String,
) : ManifestCreator {
    protected abstract fun allowedEntry(extensionId: String): String

    /**
     * The setting is read on every call, so a manifest built after it changes lists the new
     * extensions. An empty setting gives an empty array.
     */
    override fun createManifest(): String = json.encodeToString(
        JsonElement.serializer(),
        JsonObject(
            mapOf(
                "name" to JsonPrimitive(manifestMetadataProvider.applicationId),
                "description" to JsonPrimitive(manifestMetadataProvider.description),
                "path" to JsonPrimitive(manifestMetadataProvider.executablePath),
                "type" to JsonPrimitive("stdio"),
                allowedKey to JsonArray(settingsManager.settings.value.internal.allowedBrowserExtensions.map { JsonPrimitive(allowedEntry(it)) }),
            )
        )
    )

    private companion object {
        // Pretty-printing keeps the written manifest readable; one instance serves every creator.
        val json = Json { prettyPrint = true }
    }
}

class ChromeManifestCreator(manifestMetadataProvider: ManifestMetadataProvider, settingsManager: SettingsManager) :
    NativeMessagingManifestCreator(manifestMetadataProvider, settingsManager, "allowed_origins") {
    override fun allowedEntry(extensionId: String): String = "chrome-extension://$extensionId/"
}

class FirefoxManifestCreator(manifestMetadataProvider: ManifestMetadataProvider, settingsManager: SettingsManager) :
    NativeMessagingManifestCreator(manifestMetadataProvider, settingsManager, "allowed_extensions") {
    /**
     * Firefox lists the bare extension ids.
     */
    override fun allowedEntry(extensionId: String): String = extensionId
}
