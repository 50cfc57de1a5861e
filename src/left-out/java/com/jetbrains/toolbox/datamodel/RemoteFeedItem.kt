/*
 * Models one entry of a remote product feed, read through kotlinx.serialization, where snake_case
 * JSON keys map to camelCase properties and absent optional keys take the listed defaults. The
 * entry exposes its package's URL, size, checksums and authenticator as a DownloadableItem. It
 * also derives display strings, parsed dates and install or uninstall step lists from the raw
 * fields. The companion object holds comparators that put newer items first, plus a message table
 * built when the class loads; isValid, the majorReleaseDate getter and toString use that table in
 * their messages.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.tools.model.AdditionalInstallAction
import com.jetbrains.toolbox.tools.model.ReSharperData
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import org.tinylog.kotlin.Logger

/**
 * The JSON key "id" fills applicationType; applicationType, name, version, build and the package
 * have no default, so decoding fails without them.
 */
@Serializable
data class RemoteFeedItem(
	@SerialName("id")
	val applicationType: String,
	val name: String,
	val supersedes: List<SupersededApplication> = emptyList(),
	val vendor: Vendor? = null,
	val description: String = "",
	@SerialName("description_i18n")
	val descriptionTranslated: Map<String, String> = emptyMap(),
	@SerialName("order_value")
	val orderValue: Int = 0,
	val expires: String = "",
	val released: String = "",
	val launched: String = "",
	@SerialName("icon_url")
	val iconUrl: String = "",
	@SerialName("home_url")
	val homeUrl: String = "",
	@SerialName("home_url_i18n")
	val homeUrlTranslated: Map<String, String> = emptyMap(),
	val version: String,
	@SerialName("major_version")
	val majorVersion: ApplicationMajorVersion = ApplicationMajorVersion.MAX,
	val build: String,
	val quality: ApplicationQuality = ApplicationQuality.default,
	@SerialName("whats_new")
	val whatsNew: WhatsNew? = null,
	@SerialName("supported_languages")
	val languages: List<SupportedLanguage> = emptyList(),
	val licensing: RemoteFeedItemLicensing? = null,
	@SerialName("license_agreement")
	val licenseAgreement: LicenseAgreement? = null,
	val `package`: ApplicationPackage,
	@SerialName("post_install")
	val afterInstall: AdditionalInstallAction? = null,
	@SerialName("before_uninstall")
	val beforeUninstall: AdditionalInstallAction? = null,
	val uninstall: UninstallOptions? = null,
	val activation: Activation? = null,
	@SerialName("intellij_platform")
	val intelliJPlatform: IntelliJPlatformData? = null,
	val resharper: ReSharperData? = null,
	@SerialName("product_overview")
	val productOverview: ProductOverview? = null) : DownloadableItem {
	
	override fun getChecksums() = `package`.checksums

	override fun getDownloadUrl() = `package`.url
	
	override fun getDownloadSize(): Long = `package`.size
	
	override fun getAuth(): Authenticator? = `package`.auth
	
	// An item is usable only when it has a type, a version and a valid package; each failure is
	// logged with the package check's own result.
	fun isValid(): Boolean {
		val valid = applicationType != "" && version != "" && `package`.isValid()
		if (!valid) {
			Logger.error("${strings[29]}$applicationType $version ${`package`.isValid()}")
		}
		return valid
	}
	
	val presentableFullName: String
		get() = name
	
	val presentableDescription: String
		get() = description
	
	// For example, name "Foo" gives "Foo" when version is empty and "Foo 1.2" when version is
	// "1.2".
	val presentableFullNameAndVersion: String
		get() = name + (if (version.isEmpty()) "" else " " + version)
	
	val presentableFullNameAndVersionAndBuild: String
		get() = "$name $version${strings[15]}$build"
	
	val supersededTypes: List<String>
		get() = supersedes.map { it.id }
	
	// A missing licensing block or release date makes LocalDate.parse fail, and so does a
	// malformed date; runCatching catches that, and recover turns it into null. It logs only when
	// licensing is required, so getOrThrow returns null here instead of throwing.
	val majorReleaseDate: LocalDate?
		get() = runCatching { LocalDate.parse(licensing?.getReleaseDate(), DateTimeFormatter.ISO_DATE) }
			.recover {
				if (licensing?.getRequired() == true) {
					Logger.debug("${strings[3]}$presentableFullNameAndVersionAndBuild${strings[41]}$it")
				}
				null
			}
			.getOrThrow()
	
	val buyURL: String
		get() = licensing?.getBuyUrl() ?: homeUrl
	
	fun qualityOrder(): Int = quality.order
	
	fun versionOrder(): Int = majorVersion.order
	
	val postInstallSteps: List<AdditionalInstallStep>
		get() = afterInstall?.steps ?: emptyList()
	
	val beforeUninstallSteps: List<AdditionalInstallStep>
		get() = beforeUninstall?.steps ?: emptyList()
	
	// The parsed local date-time is read at the machine's current UTC offset; an empty value, or
	// one with no time part, yields null.
	val expirationDate: Instant?
		get() = runCatching {
			LocalDateTime.from(DateTimeFormatter.ISO_DATE_TIME.parse(expires)).toInstant(OffsetDateTime.now().offset)
		}.getOrNull()
	
	val launchDate: Instant?
		get() = runCatching {
			if (launched.isEmpty()) null else FreshnessPeriod.Companion.parseFreshnessDate(launched)
		}.getOrNull()
	
	
	fun toJson(): JsonObject {
		return jsonx.encodeToJsonElement(serializer(), this) as JsonObject
	}
	
	// Items match when type and build match; version and the other fields are not compared.
	fun isEqualByID(item: RemoteFeedItem): Boolean {
		return applicationType == item.applicationType && build == item.build
	}
	
	companion object {
		// Message fragments, decoded once when the class is loaded
		private val strings: Array<String?> = decodeStrings()
		
		/**
		 * Sorts descending: the higher major version comes first, and within one major version the
		 * higher build comes first.
		 */
		val compareByVersion: Comparator<RemoteFeedItem> = Comparator { o1, o2 ->
			if (o1.majorVersion == o2.majorVersion) Version(o2.build).compareTo(Version(o1.build))
			else o2.majorVersion.compareTo(o1.majorVersion)
		}
		
		/**
		 * Higher quality order comes first; equal quality falls back to compareByVersion.
		 */
		val compareByQualityAndVersion: Comparator<RemoteFeedItem> = Comparator { o1, o2 ->
			val quality = o2.qualityOrder().compareTo(o1.qualityOrder())
			if (quality != 0) quality else compareByVersion.compare(o1, o2)
		}
		
		val compareByNameAndVersion: Comparator<RemoteFeedItem> = Comparator { o1, o2 ->
			if (o1.majorVersion == o2.majorVersion) Version(o2.build).compareTo(Version(o1.build))
			else o2.majorVersion.compareTo(o1.majorVersion)
		}
		
		/**
		 * Reads the data string as a series of chunks; the character right after each chunk gives
		 * the next chunk's length. After the first string is used up, a second pass runs with its
		 * own key and start length. Results fill the array in order.
		 */
		private fun decodeStrings(): Array<String?> {
			val result = arrayOfNulls<String>(43)
			var count = 0
			var data = ""
			var length = data.length
			var chunkLength = 7
			var position = -1
			var key = 115
			var lastPart = false
			while (true) {
				position++
				val chunk = data.substring(position, position + chunkLength)
				result[count++] = decodeChars(key, prepareChars(chunk))
				position += chunkLength
				if (position < length) {
					chunkLength = data[position].code
				} else if (lastPart) {
					return result
				} else {
					data = ""
					length = data.length
					chunkLength = 2
					position = -1
					key = 10
					lastPart = true
				}
			}
		}
		
		/**
		 * Only a one-character chunk is changed, with an extra XOR of 0x21; longer chunks pass
		 * through unchanged.
		 */
		private fun prepareChars(s: String): CharArray {
			val chars = s.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x21).toChar()
			}
			return chars
		}
		
		/**
		 * Each character is XORed with the key combined with one of seven masks, chosen by its
		 * index modulo 7. The result is interned.
		 */
		private fun decodeChars(key: Int, chars: CharArray): String {
			for (i in chars.indices) {
				val mask = when (i % 7) {
					0 -> 29
					1 -> 36
					2 -> 102
					3 -> 80
					4 -> 24
					5 -> 21
					else -> 33
				}
				chars[i] = (chars[i].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
	
	override fun toString() = "${strings[42]}$presentableFullNameAndVersionAndBuild"

}
