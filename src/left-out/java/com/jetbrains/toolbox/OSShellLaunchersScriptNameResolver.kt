/*
 * Works out the shell launcher script name for a tool. A channel's own shell script setting is
 * used if it passes the filename check; otherwise a default is built from the platform's script
 * name, or the lowercased application type, plus a channel suffix. On Windows an entry from the
 * string table is appended. Channel settings are loaded by blocking on a suspend call, so callers
 * wait for that load.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings
import kotlinx.coroutines.runBlocking
import java.util.Locale

class OSShellLaunchersScriptNameResolver(private val channelSettings: ChannelSettingsManagerBase) {

	fun resolveItemPath(item : LocalFeedItem) : String? {

		// read the settings for the current channel
		val channelSettings = runBlocking { this@OSShellLaunchersScriptNameResolver.channelSettings.loadChannelSettings(item) }
			?: return null // no settings could be loaded

		// A setting that fails isAllowedFilename falls through to the default name; if that is
		// also null, the whole result is null.
		var resolvedScriptName : String? = readShellScriptSetting(channelSettings) ?: resolveDefaultItemPath(item) ?: return null

		if (OS.isWindows()) {
			resolvedScriptName += decodedStrings[0]
		}

		return resolvedScriptName

	}

	fun resolveDefaultItemPath(item : LocalFeedItem) : String? {
		// Tools that are not installed get no default name.
		if (!item.isInstalled) return null
		val intelliJPlatform = item.feedItem.intelliJPlatform
		val channelIdSuffix = when {
			item.channelId == decodedStrings[3] -> ""
			// Channel ids with that prefix lose their first three characters before becoming the
			// suffix.
			item.channelId.startsWith(decodedStrings[1]) -> item.channelId.substring(3)
			else -> item.channelId
		}
		return (intelliJPlatform?.shellScriptName ?: item.feedItem.applicationType.lowercase(Locale.getDefault())) + channelIdSuffix
	}

	private fun readShellScriptSetting(channelSettings : ChannelSettings) : String? {
		// A missing shellScript becomes empty before the filename check.
		val script = channelSettings.shellScript.orEmpty()
		if (!script.isAllowedFilename()) return null
		return script
	}

	private companion object {

		// string table decoded from two length-prefixed encoded blocks
		val decodedStrings : Array<String> = run {
			val result = Array(8) { "" }
			var index = 0
			var data = ""
			var length = data.length
			var chunkLength = 4
			var pos = -1
			var key = 18
			var secondBlock = false
			while (true) {
				pos++
				result[index++] = decode(key, prepareChars(data.substring(pos, pos + chunkLength)))
				pos += chunkLength
				if (pos < length) {
					chunkLength = data[pos].code
					continue
				}
				if (secondBlock) break
				data = ""
				length = data.length
				chunkLength = '/'.code
				pos = -1
				key = 78
				secondBlock = true
			}
			result
		}

		fun prepareChars(text : String) : CharArray {
			val chars = text.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x16).toChar()
			}
			return chars
		}

		fun decode(key : Int, chars : CharArray) : String {
			for (i in chars.indices) {
				val mask = when (i % 7) {
					0 -> 61
					1 -> 13
					2 -> 79
					3 -> 83
					4 -> 25
					5 -> 35
					else -> 22
				}
				// Each char is XORed with the key combined with a mask picked by its position mod
				// 7.
				chars[i] = (chars[i].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
