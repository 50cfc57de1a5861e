/*
 * Declares the serializable pieces of the settings file and small helpers on them. Every field has
 * a default, so a key missing from the file decodes to that default, and @SerialName maps the
 * snake_case keys to the Kotlin names.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.tools.model.UpdateFilter
import java.net.Proxy
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** How the hidden-project timestamps in the settings file are written, e.g. "2025-01-05T10:15:30Z". */
val TOOLBOX_FORMATTER: DateTimeFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME.withZone(ZoneOffset.UTC)

/**
 * Enums are stored by entry name; with the coerceInputValues used when reading settings, an
 * unknown name falls back to the field's default.
 */
@Serializable
enum class Theme { System, Light, Dark }

/** The blurred, translucent window background where the OS offers one. */
@Serializable
enum class BackgroundEffects {
    AlwaysOn, TurnOff;

    /**
     * True only for AlwaysOn; of() is its inverse, so of(x).toBoolean() == x.
     */
    fun toBoolean(): Boolean = this == AlwaysOn

    companion object {
        fun of(enabled: Boolean): BackgroundEffects = if (enabled) AlwaysOn else TurnOff
    }
}

@Serializable
enum class GraphicsApi(val renderApi: String?) {
    /**
     * Default carries a null renderApi; each other entry carries an upper-case name.
     */
    Default(null), Software("SOFTWARE"), OpenGL("OPENGL"), Direct3D("DIRECT3D");

    /**
     * Worked out on each read from os.name: a Windows name gives all four entries including
     * Direct3D, and anything else, even a missing property, gives the other three.
     */
    companion object {
        /** The choices the settings screen offers on this machine. */
        val AVAILABLE: List<GraphicsApi> get() =
            if (System.getProperty("os.name").orEmpty().startsWith("Windows")) entries else listOf(Default, Software, OpenGL)
    }
}

@Serializable
enum class ProxyType {
    Disabled, System, Automatic, HTTP, SOCKS;

    /**
     * Disabled, System and Automatic all map to DIRECT; only HTTP and SOCKS give a typed Java
     * proxy.
     */
    fun toJavaType(): Proxy.Type = when (this) {
        HTTP -> Proxy.Type.HTTP
        SOCKS -> Proxy.Type.SOCKS
        else -> Proxy.Type.DIRECT
    }
}

@Serializable
enum class HttpLoggingVerbosity(private val displayName: String) {
    /**
     * Each display name equals the entry's own name.
     */
    None("None"), Basic("Basic"), Headers("Headers");

    fun getDisplayName(): LocalizableString = notr(displayName)
}

/** Where the tool catalogue is read from; anything but PRODUCTION is for testing. */
@Serializable
enum class ToolFeedSource { PRODUCTION, STAGING, URL, FILE }

/**
 * True only for STAGING; the URL and FILE sources are not staging.
 */
val InternalSettings.useStaging: Boolean get() = toolFeedSource == ToolFeedSource.STAGING

/** Station mode: the program connects to a local station (set by a non-negative mcp_station_connect). */
val InternalSettings.isStationMode: Boolean get() = mcpStationConnect >= 0

@Serializable
data class InternalJetBrainsAccountSettings(
    @SerialName("oauth_url") val oauthUrl: String? = null,
    @SerialName("client_id") val clientId: String? = null,
)

@Serializable
data class OrderingSettings(
    val installed: List<String> = emptyList(),
    val local: Map<String, Int> = emptyMap(),
)

/**
 * The hidden states are strings that default to empty; launchMethodId stays null unless chosen.
 */
@Serializable
data class ProjectSettings(
    val favorite: Boolean = false,
    val hidden: String = "",
    @SerialName("hidden_from_recents") val hiddenFromRecents: String = "",
    /** The launch method the user chose for the project, put first among its methods. */
    @SerialName("launch_method_id") val launchMethodId: String? = null,
) {
    enum class HiddenFrom { Environment, Recents }
}

@Serializable
data class ProxySettings(
    val type: ProxyType = ProxyType.System,
    val host: String = "",
    val port: Int = 0,
    val username: String = "",
    @SerialName("configuration_url") val configurationUrl: String = "",
    val password: String = "",
)

@Serializable
data class ShellScriptsSettings(
    val enabled: Boolean = true,
    @SerialName("location") val path: String? = null,
) {
    /**
     * The file key is "location", held in path; location is a plain alias for it.
     */
    val location: String? get() = path
}

@Serializable
data class StatisticsSettings(
    val enabled: Boolean = false,
    @SerialName("fus_enabled") val isFUSEnabled: Boolean = false,
) {
    /**
     * Alias of enabled; statistics are off by default, as is the separate fus_enabled.
     */
    val sendStatistics: Boolean get() = enabled
}

@Serializable
data class KeystoreSettings(val location: String? = null, val password: String? = null)

/**
 * The keystore fields are nullable, and the whole keystore is null by default.
 */
@Serializable
data class NetworkSettings(
    val keystore: KeystoreSettings? = null,
)

@Serializable
data class UISettings(
    val scale: Float = 1f,
    val theme: Theme = Theme.System,
    val language: UILanguage = UILanguage.EN,
    val hotkey: String = "",
    @SerialName("background_effects") val backgroundEffects: BackgroundEffects = BackgroundEffects.AlwaysOn,
) {
    val uiLanguage: UILanguage get() = language
}

/**
 * Copies the UI settings with only the background effects changed.
 */
fun UISettings.withBackgroundEffects(backgroundEffects: BackgroundEffects): UISettings = copy(backgroundEffects = backgroundEffects)

/**
 * The threshold default is 10L*1024*1024*1024 = 10,737,418,240 bytes (10 GiB), computed in Long
 * because of the 10L.
 */
@Serializable
data class ToolsSettings(
    @SerialName("create_file_associations") val createFileAssociations: Boolean = true,
    @SerialName("create_start_menu_shortcuts") val createStartMenuShortcuts: Boolean = true,
    @SerialName("update_all_automatically") val updateAllAutomatically: Boolean = false,
    @SerialName("disk_usage_notifications_enabled") val diskUsageNotificationsEnabled: Boolean = true,
    /** One of DISK_USAGE_NOTIFICATION_THRESHOLD_PRESETS_BYTES unless set in the settings file. */
    @SerialName("disk_usage_notification_threshold_bytes") val diskUsageNotificationThresholdBytes: Long = 10L * 1024 * 1024 * 1024,
)

@Serializable
data class UpdateSettings(
    val filter: UpdateFilter = UpdateFilter(),
    @SerialName("install_automatically") val installAutomatically: Boolean = true,
) {
    // Alias of installAutomatically, which defaults to true.
    val autoInstallUpdates: Boolean get() = installAutomatically
}

@Serializable
data class JetBrainsAccountSettings(val active: String? = null)

/** Points the tools' install location at [directory]. */
fun SelfSettings.withNewInstallDirectoryForTools(directory: String): SelfSettings = copy(install_location = directory)
