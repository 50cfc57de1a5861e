/*
 * Reads and writes IntelliJ-platform settings for an installed feed item through its channel vm
 * options file. generateModelSettingsSection fills model.intellij with the active heap value, a
 * default heap value parsed from the platform's vm options template, and a data location built
 * from two system properties. applyModelSettingsSection saves the channel settings first, then
 * compares the active values with the model and edits the vm options file for each value that
 * differs, calling IntelliJSettings.ensureCorrectSettings after each edit. Text constants come
 * from string arrays that decodeChunks builds when each holder is initialised.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.IntelliJModel
import com.jetbrains.toolbox.datamodel.IntelliJPlatformData
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.intellij.IntelliJPluginsProxy
import org.tinylog.kotlin.Logger
import java.io.File

class IntelliJSettingsModelSectionProvider(private val channelSettings: ChannelSettingsManagerBase,
                                           private val intelliJPluginsProxy: IntelliJPluginsProxy) : SettingsModelSectionProvider {

    /**
     * Items without intelliJPlatform are left untouched; any failure while reading the vm options
     * is logged at debug level, and model.intellij keeps its previous value.
     */
    override fun generateModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) {
        val feedItem = item.feedItem
        val intelliJPlatform = feedItem.intelliJPlatform ?: return
        try {
            val activeVmOptions = getActiveVmOptions(item)
            model.intellij = IntelliJModel(activeVmOptions.xmx, getDefaultXmx(intelliJPlatform), getDataLocation(activeVmOptions))
        } catch (e: Throwable) {
            Logger.debug(e.message)
        }
    }

    /**
     * Passes two system properties from the given options to getCommonDataFolder; either property
     * may be absent from the file.
     */
    private fun getDataLocation(vmoptions: VmOptionsEditor): String {
        return getCommonDataFolder(vmoptions.getSystemProperty(strings[4]), vmoptions.getSystemProperty(strings[6]))
    }

    /**
     * The channel settings are loaded and saved before anything else, so the vm options path is
     * checked and read only after that save.
     */
    override suspend fun applyModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) {
        val settings = channelSettings.loadChannelSettings(item)
        try {
            channelSettings.saveChannelSettings(item, settings)
        } catch (e: Throwable) {
            errorResult(strings[8] + e.message, e)
        }
        val channelVmOptionsPath = getChannelVmOptionsPath(item)
        if (!channelVmOptionsPath.exists()) {
            errorResult(strings[1] + channelVmOptionsPath)
        }
        // This snapshot is read before the heap edit below, so the data-location comparison
        // further down uses the file as it was before any edit in this call.
        val activeVmOptions = getActiveVmOptions(item)
        val activeXmx = activeVmOptions.xmx
        val intellij = model.intellij
        val updatedXmx = intellij?.xmx ?: errorResult(strings[7])
        // For example, an active value of 750m and a model value of 2048m differ, so the file is
        // rewritten and the settings are re-checked; equal values skip both steps.
        if (activeXmx != updatedXmx) {
            Logger.info(strings[14] + activeXmx + strings[13] + updatedXmx)
            editVmOptions(channelVmOptionsPath) { vmoptions -> vmoptions.xmx = updatedXmx }
            IntelliJSettings.ensureCorrectSettings(item, intelliJPluginsProxy)
        }
        val activeDataLocation = getDataLocation(activeVmOptions)
        val updatedDataLocation = model.intellij?.dataLocation
        // If the active location and the model location are both null, they count as equal and
        // nothing is edited.
        if (activeDataLocation != updatedDataLocation) {
            Logger.info(strings[10] + activeDataLocation + strings[5] + updatedDataLocation)
            editVmOptions(channelVmOptionsPath) { vmoptions ->
                val newValue = updatedDataLocation?.trim()?.removeSuffix("")
                // A null or blank location removes three properties. Otherwise three properties
                // are set to canonical paths, each built from the location plus its own suffix.
                // The removed and set keys come from different indices in
                // DataLocationEditor.strings.
                if (newValue.isNullOrEmpty()) {
                    vmoptions.removeSystemProperty(DataLocationEditor.strings[9])
                    vmoptions.removeSystemProperty(DataLocationEditor.strings[2])
                    vmoptions.removeSystemProperty(DataLocationEditor.strings[6])
                } else {
                    vmoptions.setSystemProperty(DataLocationEditor.strings[7], toNativeSeparatorsInVmOptions(File(newValue + DataLocationEditor.strings[0])))
                    vmoptions.setSystemProperty(DataLocationEditor.strings[3], toNativeSeparatorsInVmOptions(File(newValue + DataLocationEditor.strings[4])))
                    vmoptions.setSystemProperty(DataLocationEditor.strings[8], toNativeSeparatorsInVmOptions(File(newValue + DataLocationEditor.strings[5])))
                }
            }
            IntelliJSettings.ensureCorrectSettings(item, intelliJPluginsProxy)
        }
    }

    /**
     * Reads the file from disk on every call, so each call reflects the current file contents.
     */
    private fun getActiveVmOptions(localItem: LocalFeedItem): VmOptionsEditor {
        val vmoptionsFilePath = getChannelVmOptionsPath(localItem)
        return VmOptionsEditor.readVmOptions(vmoptionsFilePath)
    }

    /**
     * If the template has no heap setting, the error is logged and strings[0] is returned as the
     * default.
     */
    private fun getDefaultXmx(platformData: IntelliJPlatformData): String {
        val vmOptionsContent = platformData.vmOptionsContent
        return VmOptionsEditor.fromString(vmOptionsContent).xmx
                ?: run {
                    Logger.error(strings[2] + vmOptionsContent)
                    strings[0]
                }
    }

    companion object {
        /**
         * Each index depends on the order in which the two decodeChunks calls append their chunks,
         * so adding or reordering chunks shifts every index used above.
         */
        private val strings: Array<String> = mutableListOf<String>().also {
            decodeChunks("", 4, 111, ::decodeProviderString, it)
            decodeChunks("", 17, 124, ::decodeProviderString, it)
        }.toTypedArray()

        private val companionStrings: Array<String> = mutableListOf<String>().also {
            decodeChunks("", 20, 93, ::decodeCompanionString, it)
            decodeChunks("", 4, 123, ::decodeCompanionString, it)
        }.toTypedArray()

        /**
         * If the channel vm options file does not exist, the error is logged and no editor is
         * opened.
         */
        fun openChannelVmOptionsFile(entry: ApplicationManagerModelLocalEntry, osIntegrationManager: OSIntegrationManager) {
            val channelVmOptionsPath = getChannelVmOptionsPath(entry.localItem)
            if (!channelVmOptionsPath.exists()) {
                Logger.error(companionStrings[7] + channelVmOptionsPath)
                return
            }
            osIntegrationManager.editFile(channelVmOptionsPath.absolutePath)
        }

        /**
         * canonicalPath resolves relative segments first. On Windows the result is further
         * rewritten with companionStrings[1]; on other systems it is returned unchanged.
         */
        fun toNativeSeparatorsInVmOptions(path: File): String {
            return if (OS.isWindows()) {
                path.canonicalPath.replace("", companionStrings[1])
            } else {
                path.canonicalPath
            }
        }
    }
}

/**
 * Holds the property keys and path suffixes used by the data-location edit in
 * applyModelSettingsSection.
 */
private object DataLocationEditor {
    val strings: Array<String> = mutableListOf<String>().also {
        decodeChunks("", 7, 12, ::decodeDataLocationString, it)
        decodeChunks("", 13, 44, ::decodeDataLocationString, it)
    }.toTypedArray()
}

// Splits encoded string data into chunks (each later chunk is preceded by its length) and decodes each chunk with the seed.
private fun decodeChunks(data: String, firstLength: Int, seed: Int, decode: (Int, String) -> String, out: MutableList<String>) {
    // The first chunk has length firstLength. After that, the character at the current position
    // gives the next chunk's length and is then skipped. For example, with firstLength 4 and a
    // length character of code 3 at index 4, the chunks span indices 0..3 and 5..7.
    var position = 0
    var length = firstLength
    while (true) {
        out += decode(seed, data.substring(position, position + length))
        position += length
        if (position >= data.length) return
        length = data[position].code
        position++
    }
}

// XOR-decodes a chunk; single-character chunks are first masked with singleCharMask.
private fun decodeString(seed: Int, chunk: String, singleCharMask: Int, key: (Int) -> Int): String {
    // A single-character chunk gets an extra XOR with singleCharMask. Then every character is
    // XORed with seed xor key(index % 7), so the key repeats every seven characters. intern
    // returns the shared instance of equal strings.
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor singleCharMask).toChar()
    }
    for (index in chars.indices) {
        chars[index] = (chars[index].code xor (seed xor key(index % 7))).toChar()
    }
    return String(chars).intern()
}

/**
 * Key cycle for the provider strings; the else branch covers position 6, the largest value index %
 * 7 can reach.
 */
private fun decodeProviderString(seed: Int, chunk: String): String =
        decodeString(seed, chunk, 0x70) { position ->
            when (position) {
                0 -> 109
                1 -> 87
                2 -> 34
                3 -> 114
                4 -> 113
                5 -> 74
                else -> 112
            }
        }

/**
 * Key cycle for the companion strings, used with mask 0x61.
 */
private fun decodeCompanionString(seed: Int, chunk: String): String =
        decodeString(seed, chunk, 0x61) { position ->
            when (position) {
                0 -> 127
                1 -> 112
                2 -> 104
                3 -> 90
                4 -> 71
                5 -> 114
                else -> 97
            }
        }

/**
 * Key cycle for the DataLocationEditor strings, used with mask 0x54.
 */
private fun decodeDataLocationString(seed: Int, chunk: String): String =
        decodeString(seed, chunk, 0x54) { position ->
            when (position) {
                0 -> 2
                1 -> 73
                2 -> 109
                3 -> 78
                4 -> 2
                5 -> 119
                else -> 84
            }
        }
