/*
 * Holds internal and developer settings as a kotlinx.serialization data class that is decoded from
 * and encoded to a keyed format such as JSON. Every property has a default, so a key left out of
 * the input takes the value written here, and an empty object gives all defaults. SerialName maps
 * each key to its property. Duration values are read and written through
 * DurationAsWholeMillisecondsSerializer rather than the library's own Duration format.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.serialization.DurationAsWholeMillisecondsSerializer
import com.jetbrains.toolbox.i18n.UIRegion
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/**
 * Keys without a SerialName are the property names as written, so enabled, debug_extension_id,
 * jetbrains_account, gateway and welcome appear as those exact keys. The private properties
 * debug_extension_id, reuseWindowTimeout and allowKitchenSink are still serialized, and they still
 * take part in the generated equals, hashCode and copy, but code outside this class cannot read
 * them. Each Duration key goes through the same serializer whether or not its name ends in _ms, so
 * statistics_period, leftover_grace_duration, additional_network_delay and
 * new_environment_busy_extension_time use the same units as reuse_window_timeout_ms. The default
 * reuseWindowTimeout of 30.minutes is 1,800,000 milliseconds. As a data class, a single setting
 * can be changed with copy, for example copy(showAiChat = true), which leaves every other value as
 * it was.
 */
@Serializable
data class InternalSettings(
    val enabled: Boolean = false,
    private val debug_extension_id: Map<String, String> = emptyMap(),
    val jetbrains_account: InternalJetBrainsAccountSettings? = null,
    @SerialName("graphics_api") val graphicsApi: GraphicsApi = GraphicsApi.Default,
    @SerialName("reuse_window_timeout_ms")
    @Serializable(with = DurationAsWholeMillisecondsSerializer::class)
    private val reuseWindowTimeout: Duration = 30.minutes,
    @SerialName("leftover_grace_duration")
    @Serializable(with = DurationAsWholeMillisecondsSerializer::class)
    val leftoverGracePeriod: Duration = 30.days,
    @SerialName("statistics_period")
    @Serializable(with = DurationAsWholeMillisecondsSerializer::class)
    val statisticsPeriod: Duration = 1.hours,
    /** Where statistics reports go and where the assistant that admits them is read. */
    @SerialName("statistics_endpoint") val statisticsEndpoint: String = "http://localhost:8085/statistics",
    /** Where exception reports are sent; the service answers each with the id of its report. */
    @SerialName("exception_report_url") val exceptionReportUrl: String = "https://ea-report.example/trackerRpc/idea/createScr",
    /** The AI gateway that the chat, its sign-in and code indexing reach with an AI account. */
    @SerialName("ai_gateway_url") val aiGatewayUrl: String = "https://api.jetbrains.ai",
    @SerialName("kitchen_sink") private val allowKitchenSink: Boolean = false,
    @SerialName("download_cache_ttl_ms")
    @Serializable(with = DurationAsWholeMillisecondsSerializer::class)
    val downloadCacheTTL: Duration = 3.days,
    val gateway: Boolean = true,
    @SerialName("devcontainers_integration") val enableDevcontainersIntegration: Boolean = false,
    val welcome: Boolean = false,
    @SerialName("show_hidden_tools") val showHiddenTools: Boolean = false,
    @SerialName("show_ai_chat") val showAiChat: Boolean = false,
    @SerialName("mcp_hub") val mcpHub: Boolean = false,
    @SerialName("mcp_station_connect") val mcpStationConnect: Int = -1,
    @SerialName("mcp_kitchen_sink") val mcpKitchenSink: Boolean = false,
    @SerialName("auth_service_url") val authServiceUrl: String? = null,
    @SerialName("browser_integration") val browserIntegration: Boolean = false,
    @SerialName("allowed_browser_extensions") val allowedBrowserExtensions: List<String> = emptyList(),
    @SerialName("backup_cache_ttl_ms")
    @Serializable(with = DurationAsWholeMillisecondsSerializer::class)
    val backupCacheTTL: Duration = 3.days,
    @SerialName("frame_freeze_detect_enabled") val frameFreezeDetectEnabled: Boolean = false,
    @SerialName("additional_network_delay")
    @Serializable(with = DurationAsWholeMillisecondsSerializer::class)
    val additionalNetworkLatency: Duration = Duration.ZERO,
    @SerialName("failed_update_postpone_duration_ms")
    @Serializable(with = DurationAsWholeMillisecondsSerializer::class)
    val failedUpdatePostponeDuration: Duration = 1.hours,
    @SerialName("failed_self_update_postpone_duration_ms")
    @Serializable(with = DurationAsWholeMillisecondsSerializer::class)
    val failedSelfUpdatePostponeDuration: Duration = 1.days,
    @SerialName("agent_idle_timeout_ms")
    @Serializable(with = DurationAsWholeMillisecondsSerializer::class)
    val agentIdleTimeout: Duration = 5.minutes,
    @SerialName("feed_refresh_interval_ms")
    @Serializable(with = DurationAsWholeMillisecondsSerializer::class)
    val feedRefreshInterval: Duration = 1.hours,
    @SerialName("show_bandwidth_usage") val showBandwidthUsage: Boolean = false,
    @SerialName("log_transport_metrics") val logTransportMetrics: Boolean = false,
    @SerialName("wide_mode") val multiWindowMode: Boolean = false,
    @SerialName("ai_chat_hotkey") val aiChatHotkey: String = "Alt+/",
    @SerialName("new_environment_busy_extension_time")
    @Serializable(with = DurationAsWholeMillisecondsSerializer::class)
    val newEnvironmentFormBusyExtensionTime: Duration = 10.seconds,
    @SerialName("tool_feed_source") val toolFeedSource: ToolFeedSource = ToolFeedSource.PRODUCTION,
    @SerialName("plugins_source") val pluginsSource: String = "PROD",
    @SerialName("tool_feed_file_path") val toolFeedFilePath: String? = null,
    @SerialName("tool_feed_url") val toolFeedUrl: String? = null,
    /** Per region, the address that serves the download hosts' requests there (RegionUrlMapper). */
    @SerialName("region_urls") val regionUrls: Map<UIRegion, String> = emptyMap(),
    @SerialName("advanced_ide_directory_management_enabled") val advancedIDEDirectoryManagementEnabled: Boolean = false,
    @SerialName("enable_license_ui") val enableLicenseUI: Boolean = false,
    @SerialName("use_modern_client_connection_flow") val useModernClientConnectionFlow: Boolean = true,
    @SerialName("use_symmetrical_animated_border_style") val useSymmetricalAnimatedBorderStyle: Boolean = true,
    @SerialName("highlight_recompositions") val highlightRecompositions: Boolean = false,
    @SerialName("enable_jbides_rd_integration") val enableJbidesRdIntegration: Boolean = false,
    @SerialName("detect_tools_freezes") val detectToolsFreezes: Boolean = false,
    @SerialName("enable_instant_update") val enableInstantUpdate: Boolean = false,
    @SerialName("daemon_ssh_client") val useDaemonSshClient: Boolean = false,
    @SerialName("academy_tab") val academyTab: Boolean = false,
    @SerialName("use_next_gen_widget") val useNextGenWidget: Boolean = false,
    @SerialName("station_mode") val stationMode: Boolean = false,
    @SerialName("station_ui") val stationUi: Boolean = false,
    @SerialName("rd_service_available") val isRDServiceAvailable: Boolean = false,
    /** The user chose not to see the notice of a daemon failure that recovered by itself again. */
    @SerialName("daemon_recovery_report_dismissed") val daemonRecoveryReportDismissed: Boolean = false,
)
