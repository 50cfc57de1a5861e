/*
 * Declares the statistics schema: each group object is an event log group with an id, a version
 * and a kind, and its properties register that group's events together with the fields each event
 * carries. Counter groups hold events for actions and occurrences, and state groups hold events
 * that describe settings and the environment. The properties of an object are initialized when the
 * object is first used, so a group's events are registered when it is first touched, for example
 * through the groups lists. FusAssistant turns those lists into its default map from group id to
 * version. The custom fields at the end turn domain types into JSON primitives, and FusAnonymizer
 * hashes identifiers before they are recorded.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.EventFields
import com.jetbrains.fus.reporting.schema.EventKind
import com.jetbrains.fus.reporting.schema.EventLogGroup
import com.jetbrains.fus.reporting.schema.FieldListDescription
import com.jetbrains.toolbox.fus.FusEnums.CpuArchitectureType
import com.jetbrains.toolbox.fus.FusEnums.NotificationType
import com.jetbrains.toolbox.fus.FusEnums.State
import com.jetbrains.toolbox.fus.FusEnums.ToolboxSettingsField
import com.jetbrains.toolbox.fus.FusEnums.TrayIconActions
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusFieldDescriptions.Extension
import com.jetbrains.toolbox.fus.FusFieldDescriptions.ExtensionProject
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.settings.Theme
import com.jetbrains.toolbox.fus.FusFieldDescriptions as D

/**
 * Every statistics event the program records, by group. Counter groups count what the user and the program do; state
 * groups describe settings and environment, recorded again each period.
 */
object Fus {
    /**
     * Shared by events in UI, WindowManagement and States.UI, so each of them records the window
     * under the same field name and validation rule.
     */
    private val windowIdField = EventFields.StringValidatedByRegexp("window_id", "window_id")
    /**
     * Together with generatorField, this is the fixed pair of fields for most registerEvent calls
     * in the UI group; its values can only be UIAction entries.
     */
    private val actionField = EventFields.Enum("action", UIAction::class.java)
    private val generatorField = EventFields.Enum("generator", UIGenerator::class.java)

    /**
     * Events that are recorded as they happen, as opposed to the States groups below.
     */
    object Counters {
        // Each group here is at version 1. FusAssistant accepts an event only if the group version
        // it reports equals the version the service lists, or, without a list, equals groupVersion
        // here. Changing this number therefore drops events until the service knows the new
        // version.
        object UI : EventLogGroup<EventKind>("toolbox.ui", 1, EventKind.Counter) {
            /**
             * A vararg event takes a constructor reference to a field list description, so every
             * report builds a fresh description and fills in only the fields it needs.
             */
            val mainMenu = registerVarargEvent("main.menu", D::MainMenu)
            val selfSettings = registerVarargEvent("self.settings", D::UISettings)
            val whatsNew = registerVarargEvent("whats.new", D::UIToolAction)
            /**
             * A fixed-field event; its fields are action, generator and window id, in that order,
             * and a report supplies values for exactly these.
             */
            val jetBrainsAccount = registerEvent("jetbrains.account", actionField, generatorField, windowIdField)
            val availableTools = registerVarargEvent("available.tools", D::UIToolAction)
            val toolSettings = registerVarargEvent("tool.settings", D::UIToolAction)
            val selfTabs = registerEvent("self.tabs", actionField, generatorField)
            val notifications = registerEvent("notifications", actionField, generatorField, EventFields.Enum("type", NotificationType::class.java))
            val installedToolsPopup = registerVarargEvent("installed.tools.popup", D::UIPopupEvent)
            val installedTools = registerVarargEvent("installed.tools", D::UIToolAction)
            val tools = registerVarargEvent("tools", D::UITabAction)
            val toolOpenWebsite = registerVarargEvent("tool.open.website", D::UIToolAction)
            val thirdPartySoftware = registerEvent("third.party.software", actionField, generatorField)
            val servicesActions = registerVarargEvent("services.actions", D::UIServiceAction)
            val servicesOpenWebsite = registerVarargEvent("services.open.website", D::UIServiceAction)
            val projects = registerVarargEvent("projects", D::UIAction)
            val recents = registerVarargEvent("recents", D::UIAction)
            val onboarding = registerVarargEvent("onboarding", D::UIOnboarding)
            /**
             * The sidebar events carry no fields: each report is a bare count.
             */
            val mainSidebarToggleButtonClick = registerEvent("main.sidebar.toggle.button.click")
            val mainSidebarDrag = registerEvent("main.sidebar.drag")
            val mainSidebarDoubleClick = registerEvent("main.sidebar.double.click")
            val leftoverIDEDirectories = registerVarargEvent("leftover.ide.directories", D::UILeftoverDirectories)
            val frontendToolsCleanup = registerVarargEvent("frontend.tools.cleanup", D::UIFrontendToolsCleanup)
            val jvmOptionsEdit = registerEvent("jvm.options.edit")
            val vMOptions = registerEvent("vm.options", actionField, generatorField)
            val availableSubscriptionsOpenLink = registerVarargEvent("available.subscriptions.open.link", D::UISubscriptionAction)
            val availableSubscriptionsOpenToolLink = registerVarargEvent("available.subscriptions.open.tool.link", D::UISubscriptionAction)
            val freeNonCommercialUse = registerVarargEvent("free.non.commercial.use", D::UIToolAction)
            /**
             * Records a slow frame: its duration in milliseconds as a Long, plus the screen, whose
             * value must pass the class_name rule.
             */
            val freeze = registerEvent(
                "freeze",
                EventFields.Long("frame_duration_ms"),
                EventFields.StringValidatedByRegexp("screen", "class_name"),
                windowIdField,
            )
        }

        object WindowManagement : EventLogGroup<EventKind>("toolbox.window.management", 1, EventKind.Counter) {
            val windowShownEvent = registerEvent("window.shown", windowIdField)
            val windowClosedEvent = registerEvent("window.closed", windowIdField)
            val trayIconAction = registerEvent("tray.icon.action", EventFields.Enum("action", TrayIconActions::class.java))
            val openInMainWindowAction = registerEvent("open.in.main.window", windowIdField)
            val quickAccessStartChat = registerEvent("quick.access.start.chat")
        }

        object Performance : EventLogGroup<EventKind>("toolbox.performance", 1, EventKind.Counter) {
            val heartbeat = registerEvent("heartbeat")
            val windowActivated = registerEvent("window.activated")
            val windowDeactivated = registerEvent("window.deactivated")
            val windowDisposed = registerEvent("window.disposed")
        }

        // Tool migration: one run event per pass, and one failure event per tool that could not be
        // migrated.
        object Migration : EventLogGroup<EventKind>("toolbox.migration", 1, EventKind.Counter) {
            /**
             * Each field is a nullable var delegated to field(...), so a caller sets only the
             * values it has, such as the result before duration is known.
             */
            class Run : FieldListDescription() {
                var totalTools: Int? by field(EventFields.Int("total_tools"))
                var migratedTools: Int? by field(EventFields.Int("migrated_tools"))
                var runNumber: Int? by field(EventFields.Int("run_number"))
                /**
                 * The field is named duration_s, so callers must pass seconds here.
                 */
                var duration: Int? by field(EventFields.Int("duration_s"))
                var result: FusEnums.MigrationResult? by field(EventFields.Enum("result", FusEnums.MigrationResult::class.java))
            }

            val run = registerVarargEvent("run", ::Run)
            /**
             * Uses ProductEventField and VersionEventField, so callers pass a ToolId and a
             * BuildNumber directly instead of raw strings.
             */
            val failure = registerEvent(
                "failure",
                ProductEventField("tool"),
                VersionEventField("build"),
                EventFields.Enum("reason", FusEnums.MigrationFailureReason::class.java),
            )
        }

        object Enterprise : EventLogGroup<EventKind>("toolbox.enterprise", 1, EventKind.Counter) {
            val refresh = registerVarargEvent("refresh", D::EnterpriseRefresh)
            val toolConfigurator = registerVarargEvent("tool.configurator", D::EnterpriseToolConfigurator)
            val toolReconfigurator = registerVarargEvent("tool.reconfigurator", D::EnterpriseToolReconfigurator)
            val toolOptions = registerVarargEvent("tool.options", D::EnterpriseToolOptions)
            val vmOptions = registerVarargEvent("vm.options", D::EnterpriseVmOptions)
            val disabledPlugins = registerVarargEvent("disabled.plugins", D::EnterpriseDisabledPlugins)
            val pluginsDownload = registerVarargEvent("plugins.download", D::EnterprisePluginsDownload)
            val pluginDownloadResult = registerVarargEvent("plugin.download.result", D::EnterpriseDownloadResult)
            val pluginGetRequest = registerVarargEvent("plugin.get.request", D::EnterprisePluginRequest)
            /**
             * Shares its description with pluginGetRequest; only the event id tells GET and HEAD
             * requests apart.
             */
            val pluginHeadRequest = registerVarargEvent("plugin.head.request", D::EnterprisePluginRequest)
        }

        object RemoteDev : EventLogGroup<EventKind>("toolbox.remote.dev", 1, EventKind.Counter) {
            val environmentConnected = registerVarargEvent("environment.connected", D::RemoteDevEnvironmentConnectionSuccessEvent)
            val environmentConnectionFailed = registerVarargEvent("environment.connection.failed", D::RemoteDevEnvironmentConnectionIssueEvent)
            val environmentDisconnected = registerVarargEvent("environment.disconnected", D::RemoteDevEnvironmentDisconnectionEvent)
            val existingClientActivation = registerVarargEvent("existing.client.activation", D::RemoteDevEnvironmentAndToolEvent)
            val remoteProjectClick = registerVarargEvent("remote.project.click", D::RemoteDevProjectClickEvent)
            /**
             * RemoteToolClick is declared below; a constructor reference does not depend on
             * declaration order inside the object.
             */
            val remoteToolClick = registerVarargEvent("remote.tool.click", ::RemoteToolClick)
            val suggestedEnvironmentAccepted = registerVarargEvent("suggested.environment.accepted", D::RemoteDevEnvironmentHintEvent)
            val suggestedEnvironmentDeclined = registerVarargEvent("suggested.environment.declined", D::RemoteDevEnvironmentHintEvent)
            /**
             * These three events share ClientVersions, which adds a current and a target version
             * to the environment and tool fields.
             */
            val ideConnectionRequested = registerVarargEvent("ide.connection.requested", ::ClientVersions)
            val ideDisconnected = registerVarargEvent("ide.disconnected", ::ClientVersions)
            val currentProductUpgraded = registerVarargEvent("current.product.upgraded", ::ClientVersions)

            class RemoteToolClick : FieldListDescription() {
                // An AnonymizedId field: the environment id is recorded as an anonymized value,
                // not as plain text.
                var devEnvId: String? by field(EventFields.AnonymizedId("environment_id"))
                var remoteToolId: String? by field(EventFields.StringValidatedByEnum("tool", "product"))
                var remoteToolBuild: String? by field(EventFields.StringValidatedByRegexp("build", "version"))
            }

            /**
             * Extends the shared environment-and-tool description, so these events keep all of its
             * fields and add the two versions below.
             */
            class ClientVersions : D.RemoteDevEnvironmentAndToolEvent() {
                var currentVersion: String? by field(EventFields.StringValidatedByRegexp("current_version", "version"))
                var targetVersion: String? by field(EventFields.StringValidatedByRegexp("target_version", "version"))

                /**
                 * Kotlin already gives the property a JVM setter named setCurrentVersion with the
                 * same signature, so without the JvmName this function would clash with it on the
                 * JVM. Kotlin code still calls it as setCurrentVersion.
                 */
                @JvmName("withCurrentVersion") fun setCurrentVersion(value: String?) { currentVersion = value }
                @JvmName("withTargetVersion") fun setTargetVersion(value: String?) { targetVersion = value }
            }
        }

        // Six stages of renderer startup, each recorded with the same SkiaAnalytics fields, so the
        // stages differ only by event id.
        object Skia : EventLogGroup<EventKind>("toolbox.skia", 1, EventKind.Counter) {
            val rendererInit = registerVarargEvent("renderer.init", D::SkiaAnalytics)
            val rendererDeviceChosen = registerVarargEvent("renderer.device.chosen", D::SkiaAnalytics)
            val deviceInit = registerVarargEvent("device.init", D::SkiaAnalytics)
            val deviceContextInit = registerVarargEvent("device.context.init", D::SkiaAnalytics)
            val deviceBeforeFirstFrameRender = registerVarargEvent("device.before.first.frame.render", D::SkiaAnalytics)
            val deviceAfterFirstFrameRender = registerVarargEvent("device.after.first.frame.render", D::SkiaAnalytics)
        }

        object Daemon : EventLogGroup<EventKind>("toolbox.daemon", 1, EventKind.Counter) {
            val started = registerVarargEvent("started", D::DaemonStarted)
            val heartbeat = registerVarargEvent("heartbeat", D::DaemonHeartbeat)
            val launchAttempt = registerVarargEvent("launch.attempt", D::DaemonLaunchAttempt)
            val unresponsive = registerVarargEvent("unresponsive", D::DaemonUnresponsive)
            val stopped = registerVarargEvent("stopped", D::DaemonStopped)
            /**
             * Reports a client that could not reach the daemon; the daemon versions sit beside the
             * client version so the two can be compared.
             */
            val notConnected = registerVarargEvent("not.connected", ::NotConnected)

            class NotConnected : FieldListDescription() {
                // An anonymized id shared by the reports from one connect cycle, so they can be
                // grouped without revealing the id.
                var connectCycleId: String? by field(EventFields.AnonymizedId("connect_cycle_id"))
                // Named milestone_seconds and a Long, so callers pass whole seconds.
                var milestoneSeconds: Long? by field(EventFields.Long("milestone_seconds"))
                var cpuArch: CpuArchitectureType? by field(EventFields.Enum("cpu_arch", CpuArchitectureType::class.java))
                var clientVersion: String? by field(EventFields.StringValidatedByRegexp("client_version", "version"))
                var previousDaemonVersion: String? by field(EventFields.StringValidatedByRegexp("previous_daemon_version", "version"))
                var bestEffortDaemonVersion: String? by field(EventFields.StringValidatedByRegexp("best_effort_daemon_version", "version"))
                var os: String? by field(EventFields.StringValidatedByEnum("os", "os"))
                var osVersion: String? by field(EventFields.StringValidatedByRegexp("os_version", "version"))
            }
        }

        object Extension : EventLogGroup<EventKind>("toolbox.extension", 1, EventKind.Counter) {
            val navigate = registerVarargEvent("navigate", ::Extension)
            val project = registerVarargEvent("project", ::ExtensionProject)
        }

        object IdeIntegration : EventLogGroup<EventKind>("toolbox.ide.integration", 1, EventKind.Counter) {
            val notification = registerVarargEvent("notification", D::Notification)
        }

        object Plugins : EventLogGroup<EventKind>("toolbox.plugins", 1, EventKind.Counter) {
            val pluginInstalled = registerVarargEvent("plugin.installed", D::PluginEvent)
            val pluginUninstalled = registerVarargEvent("plugin.uninstalled", D::PluginEvent)
        }

        // FusAssistant builds its default accepted groups from this list and States.groups. When
        // the service sends no list, the events of a group left out here are dropped.
        val groups: List<EventLogGroup<*>> =
            listOf(UI, WindowManagement, Performance, Migration, Enterprise, RemoteDev, Skia, Daemon, Extension, IdeIntegration, Plugins)
    }

    /**
     * Events that describe the current state and are recorded again each period.
     */
    object States {
        object UI : EventLogGroup<EventKind>("toolbox.ui.state", 1, EventKind.State) {
            /**
             * Records one Tab entry, not a count of clicks.
             */
            val tabs = registerEvent("tabs", EventFields.Enum("tab", Tab::class.java))
            val availableSubscriptions = registerEvent("available.subscriptions", EventFields.Boolean("shown"), windowIdField)
            val mainSidebarState = registerVarargEvent("main.sidebar.state", D::UISidebarAction)
            /**
             * Window size and layout, which the state event records again each period.
             */
            val mainWindowState = registerVarargEvent("main.window.state", D::UIMainWindowState)
        }

        object OperatingSystem : EventLogGroup<EventKind>("toolbox.os", 1, EventKind.State) {
            /**
             * The OS name must pass the enum rule named os; OSForStatistics yields such a name.
             */
            val name = registerEvent("name", EventFields.StringValidatedByEnum("name", "os"))
            val version = registerEvent(
                "version",
                EventFields.StringValidatedByEnum("flavor", "os_flavor"),
                EventFields.StringValidatedByRegexp("version", "version"),
            )
            /**
             * A plain String field restricted to the allowed list archNames, not an Enum field, so
             * the recorded value is each architecture's archName rather than its enum name.
             */
            val architecture = registerEvent("architecture", EventFields.String("arch", CpuArch.archNames))
            val keychain = registerEvent("keychain", EventFields.Enum("backend", FusEnums.KeychainBackend::class.java))

            /**
             * The fully qualified name is needed because this nested object is itself named
             * CpuArch and would be found first.
             */
            private object CpuArch {
                // Covers every CpuArch entry, so any architecture the OS code can report is an
                // allowed value.
                val archNames = com.jetbrains.app.os.CpuArch.entries.map { it.archName }
            }
        }

        object Settings : EventLogGroup<EventKind>("toolbox.settings", 1, EventKind.State) {
            /**
             * Records both the theme the user selected and the theme that was applied, so a
             * selection such as following the system can be compared with the result.
             */
            val theme = registerEvent("theme", EventFields.Enum("selected", Theme::class.java), EventFields.Enum("applied", Theme::class.java))
            /**
             * The flag records whether the language is the default one or was chosen by the user.
             */
            val language = registerEvent("language", EventFields.Enum("language", UILanguage::class.java), EventFields.Boolean("default"))
            val proxy = registerEvent("proxy", EventFields.Enum("type", ProxyType::class.java))
            val region = registerEvent("region", EventFields.Enum("region", UIRegion::class.java))
            /**
             * One report per settings field: a ToolboxSettingsField entry paired with a State
             * entry.
             */
            val toolbox = registerEvent("toolbox", EventFields.Enum("field", ToolboxSettingsField::class.java), EventFields.Enum("state", State::class.java))
            val tools = registerVarargEvent("tools", D::ToolSettings)
        }

        object Common : EventLogGroup<EventKind>("toolbox.common", 1, EventKind.State) {
            val installedTools = registerVarargEvent("installed.tools", D::Tool)
            /**
             * Two Int counts in one event: installed tools and tools offered remotely.
             */
            val toolCount = registerEvent("tool.count", EventFields.Int("installed"), EventFields.Int("remote"))
        }

        object Plugins : EventLogGroup<EventKind>("toolbox.plugins.state", 1, EventKind.State) {
            val installedPlugins = registerVarargEvent("installed.plugins", D::InstalledPluginsList)
        }

        object User : EventLogGroup<EventKind>("toolbox.user", 1, EventKind.State) {
            /**
             * Three independent flags, so a user signed in to more than one kind of account sets
             * several of them.
             */
            val authenticated = registerEvent(
                "authenticated",
                EventFields.Boolean("jba"),
                EventFields.Boolean("space"),
                EventFields.Boolean("enterprise"),
            )
            val subscriptions = registerEvent("subscriptions", EventFields.Boolean("app"), EventFields.Boolean("dul"))
            /**
             * A vararg event: each licence gives one report filled from License.
             */
            val licenses = registerVarargEvent("licenses", ::License)
            val identityMetrics = registerVarargEvent("identity.metrics", D::UserIdentityMetrics)

            /**
             * All three values must pass enum rules that the service knows (product, product_code,
             * license_type).
             */
            class License : FieldListDescription() {
                var name: String? by field(EventFields.StringValidatedByEnum("name", "product"))
                var code: String? by field(EventFields.StringValidatedByEnum("code", "product_code"))
                var type: String? by field(EventFields.StringValidatedByEnum("type", "license_type"))
            }
        }

        /**
         * The state groups, which FusAssistant also adds to its default accepted groups.
         */
        val groups: List<EventLogGroup<*>> = listOf(UI, OperatingSystem, Settings, Common, Plugins, User)
    }
}

/** A tool id as statistics record it: its feed id, checked by the server's product list. */
class ProductEventField(name: String) : com.jetbrains.fus.reporting.schema.EventField<ToolId>(name) {
    /**
     * Records the tool id's value string as a JSON string.
     */
    override fun encode(value: ToolId) = kotlinx.serialization.json.JsonPrimitive(value.value)
}

/** A build number as statistics record it. */
class VersionEventField(name: String) : com.jetbrains.fus.reporting.schema.EventField<BuildNumber>(name) {
    /**
     * Records the build number's value string as a JSON string.
     */
    override fun encode(value: BuildNumber) = kotlinx.serialization.json.JsonPrimitive(value.value)
}

/** A subscription as statistics record it: its id, checked by the server's list. */
class SubscriptionEventField(name: String) : com.jetbrains.fus.reporting.schema.EventField<com.jetbrains.toolbox.tools.model.subscription.SubscriptionId>(name) {
    /**
     * Unlike the fields above, this one encodes through toString(), so the recorded text is
     * whatever SubscriptionId's toString returns.
     */
    override fun encode(value: com.jetbrains.toolbox.tools.model.subscription.SubscriptionId) = kotlinx.serialization.json.JsonPrimitive(value.toString())
}

/** A tool offered with a subscription; recorded like [ProductEventField]. */
class SubscriptionToolEventField(name: String) : com.jetbrains.fus.reporting.schema.EventField<ToolId>(name) {
    /**
     * Encodes exactly as ProductEventField does; only the field type differs.
     */
    override fun encode(value: ToolId) = kotlinx.serialization.json.JsonPrimitive(value.value)
}

/** Where an environment suggestion came from; one of the server's known sources. */
class EnvironmentHintSourceEventField(name: String) : com.jetbrains.fus.reporting.schema.EventField<String>(name) {
    /**
     * The source string is recorded unchanged.
     */
    override fun encode(value: String) = kotlinx.serialization.json.JsonPrimitive(value)
}

/**
 * Turns identifiers (environment, project, organisation ids) into a one-way hash before they are recorded, so
 * statistics can tell them apart without learning them.
 */
object FusAnonymizer {
    /**
     * Hashes the UTF-8 bytes with SHA-256 and writes each of the 32 bytes as two lowercase hex
     * digits, giving 64 characters; Java's formatter prints a negative byte such as -1 as ff.
     * There is no salt, so equal inputs give equal outputs across runs, which lets reports about
     * the same id be matched.
     */
    fun anonymize(value: String): String =
        java.security.MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
}

/** How enum values are recorded: "MANUALLY_INSTALLED" becomes "manually installed". */
fun toSpaceCase(value: Enum<*>): String = value.name.lowercase().replace('_', ' ')
