/*
 * getFusAssistant calls updateFusAssistant and then returns whatever the fusAssistant field holds.
 * downloadFUSAssistant fetches the assistant document for this device, and parseFUSAssistant turns
 * its text into a FusAssistant. The endpoint is taken from the current settings on each use.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusAssistant
import com.jetbrains.toolbox.fus.FusAssistantProvider
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.settings.SettingsManager
import java.io.IOException
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.tinylog.kotlin.Logger
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * The statistics service's own assistant, read from `<statistics endpoint>/1.0/assistant`: an XML
 * document `<assistant jwt="..." prompt="true|false"><group id="..." version="..."/>...</assistant>`.
 * The last one read is kept when a later read fails.
 */
class FusAssistantProviderImpl(
    private val deviceId: String,
    private val downloadManager: BasicDownloadManager,
    private val settingsManager: SettingsManager,
) : FusAssistantProvider {
    /**
     * getFusAssistant reads this field right after updateFusAssistant, so callers see whatever
     * that call left here.
     */
    internal var fusAssistant: FusAssistant? = null

    override val priority: FusAssistantProvider.Priority get() = FusAssistantProvider.Priority.DEFAULT

    override fun isActive(): Boolean = true

    /**
     * updateFusAssistant runs before every read, and this method never skips it.
     */
    override suspend fun getFusAssistant(): FusAssistant? {
        updateFusAssistant()
        return fusAssistant
    }

    /**
     * This is computed on each access, so a changed endpoint reaches the next download and the url
     * of the next parsed assistant. For example, endpoint E gives E/1.0/assistant.
     */
    private val assistantUrl: String
        get() = "${settingsManager.settings.value.internal.statisticsEndpoint}/1.0/assistant"

    /** The assistant document, or null when the service answered with an error. */
    internal suspend fun downloadFUSAssistant(): String? {
        // The device id is added as the device query parameter, and the OkHttp URL builder encodes
        // it.
        val url = assistantUrl.toHttpUrl().newBuilder().addQueryParameter("device", deviceId).build()
        // The use block closes the response on both branches. The body is read on Dispatchers.IO
        // because string() blocks. Exceptions thrown by execute are not caught here.
        return downloadManager.execute(Request.Builder().url(url).build()).use { response ->
            if (!response.isSuccessful) {
                Logger.warn("Statistics assistant not available: HTTP ${response.code}")
                null
            } else withContext(Dispatchers.IO) { response.body.string() }
        }
    }

    /**
     * DOM getAttribute returns an empty string for a missing attribute. So a missing jwt becomes
     * null, a missing or other prompt value reads as false, and a group without a version maps to
     * an empty string.
     */
    internal fun parseFUSAssistant(xml: String): FusAssistant? = try {
        val factory = DocumentBuilderFactory.newInstance()
        val root = factory.newDocumentBuilder().parse(InputSource(xml.reader())).documentElement
        val groupNodes = root.getElementsByTagName("group")
        // getElementsByTagName finds group elements at any depth and returns only elements, so the
        // cast holds. If two groups share an id, associate keeps the last version.
        val groups = (0 until groupNodes.length).map { groupNodes.item(it) as Element }
            .associate { it.getAttribute("id") to it.getAttribute("version") }
        // The stored url is the bare assistant URL, without the device parameter added for the
        // download.
        FusAssistant(
            url = assistantUrl,
            needsFusPrompt = root.getAttribute("prompt") == "true",
            jwt = root.getAttribute("jwt").ifEmpty { null },
            acceptedGroups = groups,
        )
    } catch (e: IOException) {
        // Only IOException and SAXException turn into null. A ParserConfigurationException from
        // newDocumentBuilder is not caught.
        Logger.warn(e, "Statistics assistant unreadable")
        null
    } catch (e: org.xml.sax.SAXException) {
        Logger.warn(e, "Statistics assistant unreadable")
        null
    }
}
