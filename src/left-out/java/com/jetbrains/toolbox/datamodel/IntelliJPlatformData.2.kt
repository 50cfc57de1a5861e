/*
 * Holds the IntelliJ platform settings that kotlinx.serialization reads from snake_case keys, with
 * a default for every field so that missing keys still deserialize. Read-only properties expose
 * several fields under other names. The directory properties expand environment variables in the
 * configured paths and wrap the result in a File. getDefaultDirectory picks one of those four
 * directories by matching its argument against entries of a string table that the companion object
 * builds once.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.expandEnvironmentVariables
import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only shellScriptName and toolboxAuthenticatedPluginsUrl are nullable; every other field falls
 * back to an empty string, an empty list or a default DefaultConfigDirectories.
 */
@Serializable
data class IntelliJPlatformData(
    @SerialName("product_code")
    val productCode: String = "",
    val vmoptions: String = "",
    @SerialName("vmoptions_content")
    val vmoptionsContent: String = "",
    @SerialName("user_vmoptions_path")
    val userVmOptions: String = "",
    @SerialName("incompatible_vmoptions")
    val incompatibleVmoptions: List<String> = listOf(),
    @SerialName("startup_wm_class")
    val startupWmClass: String = "",
    @SerialName("shell_script_name")
    val shellScriptName: String? = null,
    val config: List<IntelliJConfiguration> = listOf(),
    @SerialName("default_config_directories")
    val defaultConfigDirectories: DefaultConfigDirectories = DefaultConfigDirectories(),
    @SerialName("directory_patterns")
    val directoryPatterns: List<String> = listOf(),
    @SerialName("java_path")
    val javaPath: String = "",
    @SerialName("toolbox_authenticated_plugins_url")
    val toolboxAuthenticatedPluginsUrl: IntelliJAuthenticatedPluginsRepoInfo? = null
) {
    val vmOptionsContent: String
        get() = vmoptionsContent

    val userVmOptionsFile: String
        get() = userVmOptions

    val incompatibleOptions: List<String>
        get() = incompatibleVmoptions

    val startupWMClass: String
        get() = startupWmClass

    val configurations: List<IntelliJConfiguration>
        get() = config

    /**
     * Each read calls expandEnvironmentVariables again and builds a new File, and nothing is
     * cached.
     */
    val defaultSystemDirectory: File
        get() = File(defaultConfigDirectories.system.expandEnvironmentVariables())

    val defaultConfigDirectory: File
        get() = File(defaultConfigDirectories.config.expandEnvironmentVariables())

    val defaultPluginsDirectory: File
        get() = File(defaultConfigDirectories.plugins.expandEnvironmentVariables())

    val defaultLogsDirectory: File
        get() = File(defaultConfigDirectories.logs.expandEnvironmentVariables())

    /**
     * The argument is compared by equality against four table entries in order, and the first
     * match wins. Any other name, including an empty one, yields File(""), not null, so callers
     * must check the path themselves.
     */
    fun getDefaultDirectory(name: String): File = when (name) {
        DecodedStrings[13] -> defaultConfigDirectory
        DecodedStrings[17] -> defaultSystemDirectory
        DecodedStrings[16] -> defaultPluginsDirectory
        DecodedStrings[3] -> defaultLogsDirectory
        else -> File("")
    }

    companion object {
        /**
         * This is filled when the companion object initializes, so its entries are fixed before
         * getDefaultDirectory runs.
         */
        private val DecodedStrings: Array<String> = buildDecodedStrings()

        // Two packed blocks of segments, each segment preceded by its length char;
        // the first block is decoded with key 84, the second with key 114.
        private fun buildDecodedStrings(): Array<String> {
            val result = arrayOfNulls<String>(40)
            var index = 0
            var packed = ""
            var length = '\t'.code
            var key = 84
            var inSecondBlock = false
            var pos = -1

            // After a segment is decoded, pos points at the next length char. When the first block
            // runs out, the loop switches to the second block with key 114, and it stops once that
            // block ends too.
            while (true) {
                pos++
                val xoredChars = toXoredCharArray(packed.substring(pos, pos + length))
                // index rises by one per segment across both blocks, so a table position equals
                // the segment's overall order.
                result[index++] = decryptString(key, xoredChars)
                pos += length
                if (pos < packed.length) {
                    length = packed[pos].code
                    continue
                }
                if (inSecondBlock) {
                    break
                }
                inSecondBlock = true
                packed = ""
                length = '\u0015'.code
                key = 114
                pos = -1
            }

            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        /**
         * Only single-char segments get the extra XOR with 47; longer ones are returned unchanged.
         */
        private fun toXoredCharArray(packed: String): CharArray {
            val chars = packed.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 47).toChar()
            return chars
        }

        /**
         * Each char is XORed with initialKey xor an offset picked by charIndex % 7. For example,
         * at charIndex 8, 8 % 7 = 1 gives offset 116, so with key 84 the mask is 84 xor 116 = 32.
         */
        private fun decryptString(initialKey: Int, chars: CharArray): String {
            val key = initialKey

            for (charIndex in chars.indices) {
                val keyOffset = when (charIndex % 7) {
                    0 -> 89
                    1 -> 116
                    2 -> 105
                    3 -> 42
                    4 -> 70
                    5 -> 98
                    else -> 47
                }

                chars[charIndex] = (chars[charIndex].code xor (key xor keyOffset)).toChar()
            }

            // intern returns the pooled instance, so equal decoded strings share one object.
            return String(chars).intern()
        }
    }
}
