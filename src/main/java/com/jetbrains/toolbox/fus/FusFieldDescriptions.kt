/*
 * Declares the field schemas of reported events. Each event class extends FieldListDescription and
 * declares its values as nullable properties delegated to field(...), wrapping an EventFields
 * descriptor that fixes the reported key and the values it accepts. A subclass adds its fields to
 * those of its parents, so an event carries its whole inheritance chain: ToolActionUpdate reports
 * product and result from ToolAction, id and stage from ToolActionWithProgress, from and to from
 * ToolActionWithProgressFromTo, then its own three. Enterprise, environment and project
 * identifiers pass through FusAnonymizer in setters before storage. Plugin ids are limited to one
 * shared allow-list.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.EventFields
import com.jetbrains.fus.reporting.schema.FieldListDescription
import com.jetbrains.fus.reporting.schema.FieldsValues
import com.jetbrains.fus.reporting.schema.ObjectEventField
import com.jetbrains.toolbox.fus.FusEnums.Account
import com.jetbrains.toolbox.fus.FusEnums.CpuArchitectureType
import com.jetbrains.toolbox.fus.FusEnums.DaemonConnectionState
import com.jetbrains.toolbox.fus.FusEnums.DaemonLaunchResult
import com.jetbrains.toolbox.fus.FusEnums.DaemonLaunchSource
import com.jetbrains.toolbox.fus.FusEnums.EducationalToolInstallation
import com.jetbrains.toolbox.fus.FusEnums.MainMenuActions
import com.jetbrains.toolbox.fus.FusEnums.MainMenuItems
import com.jetbrains.toolbox.fus.FusEnums.MainWindowHeightRange
import com.jetbrains.toolbox.fus.FusEnums.MainWindowWidthRange
import com.jetbrains.toolbox.fus.FusEnums.NameScript
import com.jetbrains.toolbox.fus.FusEnums.OSType
import com.jetbrains.toolbox.fus.FusEnums.RemoteDevConnectionType
import com.jetbrains.toolbox.fus.FusEnums.RemoteDevDisconnectionCause
import com.jetbrains.toolbox.fus.FusEnums.RemoteDevEnvironmentConnectionError
import com.jetbrains.toolbox.fus.FusEnums.ReportedWindow
import com.jetbrains.toolbox.fus.FusEnums.SelfSettingsSection
import com.jetbrains.toolbox.fus.FusEnums.SidebarState
import com.jetbrains.toolbox.fus.FusEnums.State
import com.jetbrains.toolbox.fus.FusEnums.StepName
import com.jetbrains.toolbox.fus.FusEnums.StepStatus
import com.jetbrains.toolbox.fus.FusEnums.ToolSettingsField
import com.jetbrains.toolbox.fus.FusEnums.ToolType
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UISelectedItem
import com.jetbrains.toolbox.fus.FusEnums.UISource
import com.jetbrains.toolbox.fus.FusEnums.UITab
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import java.util.UUID

/**
 * Holds the shared descriptor and allow-list the nested event classes use; as a Kotlin object it
 * is initialized once, on first access.
 */
object FusFieldDescriptions {
  /**
   * Nested object field keyed total_timing whose contents follow Timing; ::Timing is passed as a
   * constructor reference, not an instance. EnterpriseTimedEvent.totalTiming is declared with this
   * same descriptor.
   */
  val totalTimingField: ObjectEventField<Timing> = EventFields.Object("total_timing", ::Timing)
  /**
   * Exact, case-sensitive values accepted as plugin ids. The same list backs isAllowedPluginId,
   * PluginEvent.pluginId and InstalledPluginsList.pluginIds, so adding an id here widens all three
   * at once.
   */
  private val allowedPluginsList = listOf(
    "local",
    "dummy",
    "ssh",
    "codecanvas",
    "spaceport",
    "coder",
    "gitpod"
  )

  /**
   * Linear, case-sensitive lookup in the allow-list: "ssh" gives true, while "SSH" or " ssh" gives
   * false.
   */
  fun isAllowedPluginId(id: String): Boolean = allowedPluginsList.contains(id)

  /**
   * Main menu interaction event: item and action describe what was chosen, generator what produced
   * it, and window and windowId where it happened.
   */
  class MainMenu : FieldListDescription() {
    var item: MainMenuItems? by field(
      EventFields.Enum(
        "item",
        MainMenuItems::class.java,
        "One of the main menu items. The account items are complex, allowing users to initiate not clicks, but some upper level actions, like logging in, troubleshooting login, opening URLs, etc."
      )
    )
    var action: MainMenuActions? by field(
      EventFields.Enum(
        "action",
        MainMenuActions::class.java,
        "User action associated with a specific menu item. These can be simple clicks or the start of a more complex process, e.g., login."
      )
    )
    var generator: UIGenerator? by field(EventFields.Enum("generator", UIGenerator::class.java))
    // Not free text: the value is checked against the regexp rule named window_id.
    var windowId: String? by field(EventFields.StringValidatedByRegexp("window_id", "window_id"))

    // Each setX function would have the same JVM signature as the matching property setter.
    // @JvmName renames it, so Java callers see item(value), action(value) and so on, while Kotlin
    // callers can use either form.
    @JvmName("item") fun setItem(value: MainMenuItems?) { item = value }
    @JvmName("action") fun setAction(value: MainMenuActions?) { action = value }
    @JvmName("generator") fun setGenerator(value: UIGenerator?) { generator = value }
    @JvmName("windowId") fun setWindowId(value: String?) { windowId = value }
    @JvmName("window") fun setWindow(value: ReportedWindow?) { window = value }

    // Declared after setWindow. Member order inside a class body does not affect that function,
    // which just assigns this property.
    var window: ReportedWindow? by field(
      EventFields.Enum(
        "window",
        ReportedWindow::class.java,
        "The window where the main menu is used (main window, widget, etc.)."
      )
    )
  }

  /**
   * Update or restart notification, naming the tool and the version pair it moves between.
   */
  class Notification : FieldListDescription() {
    /**
     * Any string other than update or restart is outside the allowed list.
     */
    var action: String? by field(EventFields.String("action", listOf("update", "restart")))
    var tool: ToolId? by field(ProductEventField("tool"))
    var from: BuildNumber? by field(VersionEventField("from"))
    var to: BuildNumber? by field(VersionEventField("to"))
  }

  /**
   * Open base for extension events; host must equal one of the listed short names exactly.
   */
  open class Extension : FieldListDescription() {
    var host: String? by field(
      EventFields.String(
        "host", listOf(
          "appcode",
          "clion",
          "goland",
          "idea",
          "php-storm",
          "pycharm",
          "rd",
          "rubymine",
          "rustrover",
          "web-storm"
        )
      )
    )
    var successful: Boolean? by field(EventFields.Boolean("successful"))
  }

  /**
   * Adds project-level action and protocol to the host and successful fields inherited from
   * Extension.
   */
  class ExtensionProject : Extension() {
    /**
     * Only checkout, open or download are allowed; protocol below falls back to the listed value
     * unknown rather than accepting arbitrary schemes.
     */
    var action: String? by field(EventFields.String("action", listOf("checkout", "open", "download")))
    var protocol: String? by field(EventFields.String("protocol", listOf("ssh", "http", "https", "unknown")))
  }

  /**
   * Timing of one named step for one product build, with a millisecond duration and a StepStatus
   * outcome.
   */
  class StepDuration : FieldListDescription() {
    var stepName: StepName? by field(EventFields.Enum("step_name", StepName::class.java))
    var stepDurationMs: Long? by field(EventFields.Long("step_duration_ms"))
    var product: ToolId? by field(ProductEventField("product"))
    var build: BuildNumber? by field(VersionEventField("build"))
    var stepStatus: StepStatus? by field(EventFields.Enum("step_status", StepStatus::class.java))
  }

  /**
   * Base of every enterprise event. Only the field-delegated idInner is declared with the key id;
   * the public id property is a plain backing field that keeps the UUID as assigned.
   */
  abstract class EnterpriseEvent : FieldListDescription() {
    private var idInner: String? by field(EventFields.AnonymizedId("id"))

    /**
     * Assigning id stores the raw UUID and then calls setId, so the reported value follows it. The
     * setter's JVM name is idSet because setId already occupies that signature.
     */
    var id: UUID? = null
      @JvmName("idSet") set(value) {
        field = value
        setId(value)
      }

    /**
     * Updates only the reported value: calling setId directly leaves the id property at whatever
     * was last assigned to it. Null clears the reported value without calling the anonymizer.
     */
    fun setId(value: UUID?) {
      // The UUID is first turned into its 36-character hyphenated string by toString, and that
      // string, not the UUID, is what FusAnonymizer.anonymize receives.
      idInner = value?.toString()?.let { FusAnonymizer.anonymize(it) }
    }
  }

  /** An enterprise event recorded at a moment rather than measured over a span. */
  abstract class EnterpriseTimestampEvent : EnterpriseEvent() {
    /**
     * Reported under timestamp_ms, so callers supply milliseconds.
     */
    var timestamp: Long? by field(EventFields.Long("timestamp_ms"))
  }

  /**
   * Outcome of one download, reported with the inherited id and timestamp.
   */
  class EnterpriseDownloadResult : EnterpriseTimestampEvent() {
    /**
     * Scoped inside this class, so it is distinct from the Result enum in
     * EnterpriseToolConfigurator.
     */
    enum class Result { CACHE_HIT, CACHE_MISS, UP_TO_DATE, NOT_FOUND, FAIL }

    var result: Result? by field(EventFields.Enum("result", Result::class.java))
  }

  /**
   * Measurements of one plugin request. The four duration fields are separate Longs, and nothing
   * here checks that the total equals the sum of the others.
   */
  class EnterprisePluginRequest : EnterpriseTimestampEvent() {
    var queueDurationMs: Long? by field(EventFields.Long("queue_duration_ms"))
    var requestDurationMs: Long? by field(EventFields.Long("request_duration_ms"))
    var totalDurationMs: Long? by field(EventFields.Long("total_duration_ms"))
    var downloadDurationMs: Long? by field(EventFields.Long("download_duration_ms"))
    /**
     * Float in the unit named by its key; it is not derived from sizeBytes and downloadDurationMs
     * in this class.
     */
    var averageSpeedMbS: Float? by field(EventFields.Float("average_speed_mb_s"))
    var sizeBytes: Long? by field(EventFields.Long("size_bytes"))
    var httpCode: Int? by field(EventFields.Int("http_code"))
    var source: FusEnums.EnterprisePluginRequestSource? by field(EventFields.Enum("source", FusEnums.EnterprisePluginRequestSource::class.java))
  }

  /**
   * Enterprise event measured over a span, kept as a nested Timing object rather than as flat
   * fields.
   */
  abstract class EnterpriseTimedEvent : EnterpriseEvent() {
    /**
     * Typed FieldsValues, not Timing, because it uses the shared object descriptor
     * totalTimingField. Its contents follow Timing's started_at_ms, finished_at_ms and
     * duration_ms.
     */
    var totalTiming: FieldsValues? by field(totalTimingField)
  }

  /**
   * Layout of the nested total_timing object; being a FieldListDescription itself, it is filled
   * like any event.
   */
  class Timing : FieldListDescription() {
    var startedAt: Long? by field(EventFields.Long("started_at_ms"))
    var finishedAt: Long? by field(EventFields.Long("finished_at_ms"))
    /**
     * Independent of startedAt and finishedAt: started 1000 and finished 1250 would fit a duration
     * of 250, but this class neither computes nor enforces that.
     */
    var durationMs: Long? by field(EventFields.Long("duration_ms"))
  }

  abstract class EnterpriseTimedToolEvent : EnterpriseTimedEvent() {
    /**
     * Stored exactly as assigned: unlike id in EnterpriseEvent, no FusAnonymizer call happens on
     * the way in.
     */
    var toolId: String? by field(EventFields.AnonymizedId("tool_id"))
  }

  /**
   * Adds no fields; the class alone distinguishes this event, which carries id and totalTiming.
   */
  class EnterpriseRefresh : EnterpriseTimedEvent()

  /**
   * Its Result allows only SUCCESS or FAIL.
   */
  class EnterpriseToolConfigurator : EnterpriseTimedEvent() {
    enum class Result { SUCCESS, FAIL }

    var result: Result? by field(EventFields.Enum("result", Result::class.java))
  }
  /**
   * These eight classes carry exactly the fields of EnterpriseTimedToolEvent (id, totalTiming and
   * toolId) and differ only by type.
   */
  class EnterpriseToolReconfigurator : EnterpriseTimedToolEvent()
  class EnterpriseToolOptions : EnterpriseTimedToolEvent()
  class EnterpriseVmOptions : EnterpriseTimedToolEvent()
  class EnterpriseDisabledPlugins : EnterpriseTimedToolEvent()
  class EnterprisePluginsDownload : EnterpriseTimedToolEvent()
  class EnterpriseDisabledPluginsConfigurationStep : EnterpriseTimedToolEvent()
  class EnterpriseRequiredPluginsConfigurationStep : EnterpriseTimedToolEvent()
  class EnterpriseVmOptionsConfigurationStep : EnterpriseTimedToolEvent()

  /**
   * Snapshot of one installed tool and its per-tool settings.
   */
  class Tool : FieldListDescription() {
    var product: ToolId? by field(ProductEventField("product"))
    var build: BuildNumber? by field(VersionEventField("build"))
    /**
     * Reported under the key stay_on_version and validated by the regexp rule version;
     * stayOnEnabled is a separate flag.
     */
    var stayOn: String? by field(EventFields.StringValidatedByRegexp("stay_on_version", "version"))
    var stayOnEnabled: Boolean? by field(EventFields.Boolean("stay_on_enabled"))
    var autoupdateEnabled: Boolean? by field(EventFields.Boolean("autoupdate_enabled"))
    /**
     * customDirectory and customName report a State value, not the directory or the name itself.
     */
    var customDirectory: State? by field(EventFields.Enum("custom_directory", State::class.java))
    var customName: State? by field(EventFields.Enum("custom_name", State::class.java))
    var manuallyInstalled: Boolean? by field(EventFields.Boolean("manually_installed"))
    var runAsAdmin: Boolean? by field(EventFields.Boolean("run_as_admin"))
    var runInSplitMode: Boolean? by field(EventFields.Boolean("run_in_split_mode"))
    /**
     * Allowed qualities are exact strings, including the multi-word early access program and eap
     * candidate.
     */
    var quality: String? by field(EventFields.String("quality", listOf("release", "eap", "nightly", "dev", "canary", "beta", "early access program", "eap candidate", "next")))
    /**
     * Checked by the regexp rule size, whereas MemoryPerformance uses the rule heap_size.
     */
    var heapSize: String? by field(EventFields.StringValidatedByRegexp("heap_size", "size"))
  }

  /**
   * Open base of project counts; LocalProjects adds favorites, hidden and custom-icon counts to
   * all and space.
   */
  open class Projects : FieldListDescription() {
    var all: Int? by field(EventFields.Int("all"))
    var space: Int? by field(EventFields.Int("space"))
  }

  class LocalProjects : Projects() {
    var favorites: Int? by field(EventFields.Int("favorites"))
    var hidden: Int? by field(EventFields.Int("hidden"))
    var withCustomIcon: Int? by field(EventFields.Int("with_custom_icon"))
  }

  /**
   * Change to one tool setting: which field, its state and an amount.
   */
  class ToolSettings : FieldListDescription() {
    var field: ToolSettingsField? by field(EventFields.Enum("field", ToolSettingsField::class.java))
    /**
     * Arguments are the key, the enum class, a null description, and a lambda mapping each
     * constant to its lowercase name, so a constant named ON would be reported as on. The other
     * State fields in this file pass no such lambda.
     */
    var state: State? by field(EventFields.Enum(
      "state",
      State::class.java,
      null,
      { state ->
        state.name.lowercase()
      }
    ))
    var amount: Int? by field(EventFields.Int("amount"))
  }

  class CpuPerformance : FieldListDescription() {
    var averageUsage: Float? by field(EventFields.Float("average_usage"))
    var cpuTime: Float? by field(EventFields.Float("cpu_time"))
  }

  /**
   * Memory figures are strings validated by the regexp rule heap_size rather than numeric fields.
   */
  class MemoryPerformance : FieldListDescription() {
    var averageHeap: String? by field(EventFields.StringValidatedByRegexp("average_heap", "heap_size"))
    var averageNonHeap: String? by field(EventFields.StringValidatedByRegexp("average_non_heap", "heap_size"))
    var maxHeap: String? by field(EventFields.StringValidatedByRegexp("max_heap", "heap_size"))
    var maxNonHeap: String? by field(EventFields.StringValidatedByRegexp("max_non_heap", "heap_size"))
  }

  /**
   * Root of the tool action hierarchy: every subclass reports product and a result of succeeded,
   * failed or cancelled.
   */
  open class ToolAction : FieldListDescription() {
    var product: ToolId? by field(ProductEventField("product"))
    var result: String? by field(EventFields.String("result", listOf("succeeded", "failed", "cancelled")))
  }

  /**
   * Adds an integer id and a stage of started or finished for actions that report progress.
   */
  open class ToolActionWithProgress : ToolAction() {
    var id: Int? by field(EventFields.Int("id"))
    var stage: String? by field(EventFields.String("stage", listOf("started", "finished")))
  }

  /**
   * Adds a from/to version pair; within this file, ToolActionUpdate is its only subclass.
   */
  open class ToolActionWithProgressFromTo : ToolActionWithProgress() {
    var from: BuildNumber? by field(VersionEventField("from"))
    var to: BuildNumber? by field(VersionEventField("to"))
  }

  /**
   * Adds the target build and the external_trigger flag to product, result, id and stage.
   */
  class ToolActionInstall : ToolActionWithProgress() {
    var build: BuildNumber? by field(VersionEventField("build"))
    var externalTrigger: Boolean? by field(EventFields.Boolean("external_trigger"))
  }

  /**
   * Extends ToolAction directly, so a launch has no id or stage.
   */
  class ToolActionLaunch : ToolAction() {
    var build: BuildNumber? by field(VersionEventField("build"))
    var runAsAdmin: Boolean? by field(EventFields.Boolean("run_as_admin"))
    var runInSplitMode: Boolean? by field(EventFields.Boolean("run_in_split_mode"))
  }

  /**
   * Names its versions new and old, not from and to, and carries the same is_update_all flag as
   * ToolActionUpdate.
   */
  class ToolActionReinstall : ToolActionWithProgress() {
    var new: BuildNumber? by field(VersionEventField("new"))
    var old: BuildNumber? by field(VersionEventField("old"))
    var isUpdateAll: Boolean? by field(EventFields.Boolean("is_update_all"))
  }

  /**
   * Same from/to fields as ToolActionWithProgressFromTo, but without id and stage, because it
   * extends ToolAction directly.
   */
  class ToolActionFromTo : ToolAction() {
    var from: BuildNumber? by field(VersionEventField("from"))
    var to: BuildNumber? by field(VersionEventField("to"))
  }

  /**
   * Uninstall with the removed build and whether that tool was installed manually.
   */
  class ToolActionUninstall : ToolActionWithProgress() {
    var build: BuildNumber? by field(VersionEventField("build"))
    var manuallyInstalled: Boolean? by field(EventFields.Boolean("manually_installed"))
  }

  /**
   * Inherits product, result, id, stage, from and to, then adds the three fields below.
   */
  class ToolActionUpdate : ToolActionWithProgressFromTo() {
    var isAutoUpdate: Boolean? by field(EventFields.Boolean("is_auto_update"))
    var isUpdateAll: Boolean? by field(EventFields.Boolean("is_update_all"))
    /**
     * One of four fixed strings; no patches contains a space and must be passed exactly as
     * written.
     */
    var patchDetails: String? by field(
      EventFields.String(
        "patch_details",
        listOf("no patches", "failed download", "succeeded", "failed apply")
      )
    )
  }

  /**
   * Open base of UI events holding the action, its generator and the window id; subclasses add
   * context.
   */
  open class UIAction : FieldListDescription() {
    var action: FusEnums.UIAction? by field(EventFields.Enum("action", FusEnums.UIAction::class.java))
    var generator: UIGenerator? by field(EventFields.Enum("generator", UIGenerator::class.java))
    var windowId: String? by field(EventFields.StringValidatedByRegexp("window_id", "window_id"))

    @JvmName("action") fun setAction(value: FusEnums.UIAction?) { action = value }
    @JvmName("generator") fun setGenerator(value: UIGenerator?) { generator = value }
    @JvmName("windowId") fun setWindowId(value: String?) { windowId = value }
  }

  class UISidebarAction : UIAction() {
    var state: SidebarState? by field(EventFields.Enum("state", SidebarState::class.java))
    /**
     * A plain pixel count, whereas UIMainWindowState reports sizes as ranges.
     */
    var width: Int? by field(EventFields.Int("width", "Width of the main sidebar in full state in pixels"))
  }

  /**
   * Window size reported as enum buckets, not pixels, with bounds given in the descriptions below.
   * For example, a window 800 wide and 700 high falls in the default width range (750–849) and the
   * default height range (650–749).
   */
  class UIMainWindowState : FieldListDescription() {
    var height: MainWindowHeightRange? by field(
      EventFields.Enum(
        "height",
        MainWindowHeightRange::class.java,
        "The height ranges of the main window: >= 950px (extra large), 750px – 949px (large), 650px – 749px (default), 450px – 649px (small), 324px – 449px (extra small)"
      )
    )
    var width: MainWindowWidthRange? by field(
      EventFields.Enum(
        "width", MainWindowWidthRange::class.java,
        "The width ranges of the main window: >= 1050px (extra large), 850px – 1049px (large), 750px – 849px (default), 640px – 799px (small – full sidebar), 560px – 639px (truncated sidebar), 496px – 559px (compact sidebar), 440px – 495px (hidden sidebar)"
      )
    )
  }

  /**
   * Identifies the subscription and the tool through their own custom field types.
   */
  class UISubscriptionAction : UIAction() {
    var subscription: SubscriptionId? by field(SubscriptionEventField("subscription"))
    var tool: ToolId? by field(SubscriptionToolEventField("tool"))
  }

  /**
   * Tool-related UI event; withTool and withSelf are the two helpers that fill tool and build
   * together.
   */
  class UIToolAction : UIAction() {
    var tool: ToolId? by field(ProductEventField("tool"))
    var source: UISource? by field(EventFields.Enum("source", UISource::class.java))
    var tab: UITab? by field(EventFields.Enum("tab", UITab::class.java))
    var section: SelfSettingsSection? by field(EventFields.Enum("section", SelfSettingsSection::class.java))
    var build: BuildNumber? by field(VersionEventField("build"))
    /**
     * Validated by the enum rule link, not by a regexp rule.
     */
    var linkType: String? by field(EventFields.StringValidatedByEnum("link_type", "link"))

    /**
     * Sets only tool and build; all other fields keep their current values.
     */
    fun withTool(toolId: ToolId, buildNumber: BuildNumber) {
      tool = toolId
      build = buildNumber
    }

    /**
     * Points the event at the application itself: tool becomes WellKnownApplications.toolbox and
     * the version string goes through the BuildNumber constructor, so whatever that constructor
     * does with an unparsable string happens here.
     */
    fun withSelf(version: String) {
      tool = WellKnownApplications.toolbox
      build = BuildNumber(version)
    }
  }

  class UIPopupEvent : UIAction() {
    var manuallyInstalled: Boolean? by field(EventFields.Boolean("manually_installed"))
    var selectedItem: UISelectedItem? by field(EventFields.Enum("selected_item", UISelectedItem::class.java))
  }

  /**
   * Names a tool and version and carries an all flag.
   */
  class UILeftoverDirectories : UIAction() {
    var tool: ToolId? by field(ProductEventField("tool"))
    var version: BuildNumber? by field(VersionEventField("version"))
    var all: Boolean? by field(EventFields.Boolean("all"))
  }

  /**
   * Same version and all fields as UILeftoverDirectories, without a tool.
   */
  class UIFrontendToolsCleanup : UIAction() {
    var version: BuildNumber? by field(VersionEventField("version"))
    var all: Boolean? by field(EventFields.Boolean("all"))
  }

  class UITabAction : UIAction() {
    var type: ToolType? by field(EventFields.Enum("type", ToolType::class.java))
  }

  /**
   * Settings screen event; language is checked by the enum rule language, while region uses the
   * UIRegion enum class.
   */
  class UISettings : UIAction() {
    var section: SelfSettingsSection? by field(EventFields.Enum("section", SelfSettingsSection::class.java))
    var tab: UITab? by field(EventFields.Enum("tab", UITab::class.java))
    var language: String? by field(EventFields.StringValidatedByEnum("language", "language"))
    var region: UIRegion? by field(EventFields.Enum("region", UIRegion::class.java))
    var tool: ToolId? by field(ProductEventField("tool"))
    var build: BuildNumber? by field(VersionEventField("build"))
  }

  class UIOnboarding : UIAction() {
    var region: UIRegion? by field(EventFields.Enum("region", UIRegion::class.java))
  }


  /**
   * Uses the same source and linkType fields as UIToolAction; the service string is checked by the
   * enum rule service.
   */
  class UIServiceAction : UIAction() {
    var source: UISource? by field(EventFields.Enum("source", UISource::class.java))
    var service: String? by field(EventFields.StringValidatedByEnum("service", "service"))
    var linkType: String? by field(EventFields.StringValidatedByEnum("link_type", "link"))
  }

  /**
   * Graphics environment report. The os values are lowercase and the graphics_api values
   * uppercase, and each must match exactly.
   */
  class SkiaAnalytics : FieldListDescription() {
    var skikoVersion: String? by field(EventFields.StringValidatedByRegexp("skiko_version", "version"))
    var os: String? by field(EventFields.String("os", listOf("android", "linux", "windows", "macos", "ios", "js")))
    var graphicsApi: String? by field(
      EventFields.String(
        "graphics_api", listOf(
          "UNKNOWN",
          "SOFTWARE_FAST",
          "SOFTWARE_COMPAT",
          "OPENGL",
          "DIRECT3D",
          "VULKAN",
          "METAL",
          "WEBGL"
        )
      )
    )
    /**
     * Checked by the regexp rule videocards.
     */
    var deviceName: String? by field(EventFields.StringValidatedByRegexp("device_name", "videocards"))
  }

  /**
   * Open base of course events; property source is reported under the key course_source and allows
   * only the two listed values.
   */
  open class EducationalAction : FieldListDescription() {
    /**
     * A string checked by the regexp rule integer, so a numeric course id is passed as text.
     */
    var courseId: String? by field(EventFields.StringValidatedByRegexp("course_id", "integer"))
    var source: String? by field(EventFields.String("course_source", listOf("marketplace", "hyperskill")))
  }

  class EducationalToolInstallationAction : EducationalAction() {
    var tool: ToolId? by field(ProductEventField("tool"))
    var version: BuildNumber? by field(VersionEventField("version"))
    var installation: EducationalToolInstallation? by field(EventFields.Enum("installation", EducationalToolInstallation::class.java))
  }

  class EducationalOpenCourseAction : EducationalAction() {
    var tool: ToolId? by field(ProductEventField("tool"))
    var version: BuildNumber? by field(VersionEventField("version"))
  }

  /**
   * Plugin-scoped base; its key pluginId is camelCase, unlike the snake_case keys of most events
   * here.
   */
  open class PluginEvent : FieldListDescription() {
    var pluginId: String? by field(EventFields.String("pluginId", allowedPluginsList))
  }

  class InstalledPluginsList : FieldListDescription() {
    /**
     * The list descriptor receives the same allow-list as PluginEvent.pluginId.
     */
    var pluginIds: List<String>? by field(EventFields.StringList("pluginIds", allowedPluginsList))
  }

  /**
   * Adds an anonymized environment id to pluginId; this class stores only the anonymized form.
   */
  open class RemoteDevEnvironmentEvent : PluginEvent() {
    private var environmentIdInner: String? by field(EventFields.AnonymizedId("environmentId"))
    /**
     * Null clears the value; any other string is replaced by FusAnonymizer.anonymize's result
     * before storage.
     */
    fun setEnvironmentId(value: String?) {
      environmentIdInner = value?.let { FusAnonymizer.anonymize(it) }
    }

    /**
     * Reading it back gives the anonymized string, not what was assigned, unlike
     * EnterpriseEvent.id, which keeps the raw UUID.
     */
    var environmentId: String?
      get() = environmentIdInner
      /**
       * JVM setter name environmentIdSet, because setEnvironmentId above already has that
       * signature.
       */
      @JvmName("environmentIdSet") set(value) = setEnvironmentId(value)
  }

  /**
   * Plugin-level account count, reported as accountsCount.
   */
  class RemoteDevPluginStatistics : PluginEvent() {
    var accounts: Int? by field(EventFields.Int("accountsCount"))
  }

  /**
   * Per-environment counts of installed tools and recent projects.
   */
  class RemoteDevEnvironmentStatistics : RemoteDevEnvironmentEvent() {
    var installedTools: Int? by field(EventFields.Int("installedToolsCount"))
    var recentProjects: Int? by field(EventFields.Int("recentProjectsCount"))
  }

  /**
   * Successful connection, with the time to connect in milliseconds and the local and remote OS
   * and CPU architecture as separate fields.
   */
  class RemoteDevEnvironmentConnectionSuccessEvent : RemoteDevEnvironmentEvent() {
    var connectionType: RemoteDevConnectionType? by field(EventFields.Enum("connectionType", RemoteDevConnectionType::class.java))
    var duration: Long? by field(EventFields.Long("durationMs", "How long it took to connect to the environment"))
    var localOs: OSType? by field(EventFields.Enum("localOperatingSystem", OSType::class.java))
    var remoteOs: OSType? by field(EventFields.Enum("remoteOperatingSystem", OSType::class.java))
    var localCpuArch: CpuArchitectureType? by field(EventFields.Enum("localSystemArchitecture", CpuArchitectureType::class.java))
    var remoteCpuArch: CpuArchitectureType? by field(EventFields.Enum("remoteSystemArchitecture", CpuArchitectureType::class.java))
  }

  /**
   * Its cause comes from RemoteDevDisconnectionCause, whereas the connection issue event below
   * draws cause from a different enum under the same key.
   */
  class RemoteDevEnvironmentDisconnectionEvent : RemoteDevEnvironmentEvent() {
    var cause: RemoteDevDisconnectionCause? by field(EventFields.Enum("cause", RemoteDevDisconnectionCause::class.java))
  }

  class RemoteDevEnvironmentConnectionIssueEvent : RemoteDevEnvironmentEvent() {
    var connectionType: RemoteDevConnectionType? by field(EventFields.Enum("connectionType", RemoteDevConnectionType::class.java))
    var cause: RemoteDevEnvironmentConnectionError? by field(EventFields.Enum("cause", RemoteDevEnvironmentConnectionError::class.java))
  }

  /**
   * Adds product and build to the environment fields.
   */
  open class RemoteDevEnvironmentAndToolEvent : RemoteDevEnvironmentEvent() {
    var product: ToolId? by field(ProductEventField("product"))
    var build: BuildNumber? by field(VersionEventField("build"))
  }

  /**
   * Adds an anonymized project, handled exactly like environmentId: the setter anonymizes, the
   * getter returns the anonymized form, and the JVM setter name is projectSet.
   */
  open class RemoteDevEnvironmentToolAndProjectEvent : RemoteDevEnvironmentAndToolEvent() {
    private var projectInner: String? by field(EventFields.AnonymizedId("project"))
    fun setProject(value: String?) {
      projectInner = value?.let { FusAnonymizer.anonymize(it) }
    }

    var project: String?
      get() = projectInner
      @JvmName("projectSet") set(value) = setProject(value)
  }

  class RemoteDevProjectClickEvent : RemoteDevEnvironmentToolAndProjectEvent() {
    var source: UISource? by field(EventFields.Enum("source", UISource::class.java))
  }

  class RemoteDevEnvironmentHintEvent : RemoteDevEnvironmentEvent() {
    /**
     * Uses its own EnvironmentHintSourceEventField type rather than a plain string field.
     */
    var hintSource: String? by field(EnvironmentHintSourceEventField("hintSource"))
  }

  /**
   * Schema for aggregated metrics about user identity.
   * This class contains only aggregated scalar/enum fields and does NOT include
   * any fields that could identify a specific person.
   */
  class UserIdentityMetrics : FieldListDescription() {
    // Account type
    var accountType: Account? by field(EventFields.Enum("accountType", Account::class.java, "Type of the account: JBA (JetBrains Account) or TBE"))

    // Full name metrics
    var fullNameLength: Int? by field(
      EventFields.Int(
        "fullNameLength",
        "Character count of the user's full name. If null or empty, the value is 0."
      )
    )
    /**
     * These fields carry counts and flags derived from a name, not the name itself; the derivation
     * is not done in this class.
     */
    var fullNameWordCount: Int? by field(
      EventFields.Int(
        "fullNameWordCount",
        "Number of words in the user's full name (split by whitespace). If null or empty, the value is 0."
      )
    )
    var fullNameScript: NameScript? by field(
      EventFields.Enum(
        "fullNameScript",
        NameScript::class.java,
        "Primary script used in the user's full name (Latin, Cyrillic, CJK, Arabic, Hebrew, Other, or Mixed)"
      )
    )
    var fullNameHasDiacritics: Boolean? by field(
      EventFields.Boolean(
        "fullNameHasDiacritics",
        "Whether the user's full name contains diacritical marks (accents, umlauts, etc.)"
      )
    )
    var fullNameHasEmojiOrSymbols: Boolean? by field(
      EventFields.Boolean(
        "fullNameHasEmojiOrSymbols",
        "Whether the user's full name contains emoji or special symbols"
      )
    )
    var fullNameHasHyphen: Boolean? by field(
      EventFields.Boolean(
        "fullNameHasHyphen",
        "Whether the user's full name contains a hyphen (-)"
      )
    )
    var fullNameHasApostrophe: Boolean? by field(
      EventFields.Boolean(
        "fullNameHasApostrophe",
        "Whether the user's full name contains an apostrophe (')"
      )
    )

    // Email metrics
    var emailLength: Int? by field(
      EventFields.Int(
        "emailLength",
        "Character count of the user's email. If null or empty, the value is 0."
      )
    )
    var emailLocalPartLength: Int? by field(
      EventFields.Int(
        "emailLocalPartLength",
        "Character count of the email local part (before @). If email is null/empty or invalid, the value is 0."
      )
    )
    var emailDomainLength: Int? by field(
      EventFields.Int(
        "emailDomainLength",
        "Character count of the email domain part (after @). If email is null/empty or invalid, the value is 0."
      )
    )
    var emailHasPlusTag: Boolean? by field(
      EventFields.Boolean(
        "emailHasPlusTag",
        "Whether the email local part contains a plus sign (+), often used for email aliasing"
      )
    )
  }

  /**
   * This and the four daemon classes below each repeat cpu_arch, client_version and daemon_version
   * instead of sharing a base class, so a new common field must be added to each.
   */
  class DaemonStarted : FieldListDescription() {
    var timeToReadyMs: Long? by field(EventFields.Long("time_to_ready_ms"))
    var consecutiveConnectEventsAmount: Int? by field(EventFields.Int("consecutive_connect_events_amount"))
    var cpuArch: CpuArchitectureType? by field(EventFields.Enum("cpu_arch", CpuArchitectureType::class.java))
    var clientVersion: String? by field(EventFields.StringValidatedByRegexp("client_version", "version"))
    var daemonVersion: String? by field(EventFields.StringValidatedByRegexp("daemon_version", "version"))
  }

  /**
   * Carries resident memory in megabytes, CPU time in milliseconds and the time since the previous
   * measurement, as the key names state.
   */
  class DaemonHeartbeat : FieldListDescription() {
    var connectionState: DaemonConnectionState? by field(EventFields.Enum("connection_state", DaemonConnectionState::class.java))
    var rssMb: Long? by field(EventFields.Long("rss_mb"))
    var cpuTimeMs: Long? by field(EventFields.Long("cpu_time_ms"))
    var timeSinceLastMeasurementMs: Long? by field(EventFields.Long("time_since_last_measurement_ms"))
    var cpuArch: CpuArchitectureType? by field(EventFields.Enum("cpu_arch", CpuArchitectureType::class.java))
    var clientVersion: String? by field(EventFields.StringValidatedByRegexp("client_version", "version"))
    var daemonVersion: String? by field(EventFields.StringValidatedByRegexp("daemon_version", "version"))
  }

  /**
   * Property source is reported under the key launch_source, the same key DaemonUnresponsive uses.
   */
  class DaemonLaunchAttempt : FieldListDescription() {
    var launchResult: DaemonLaunchResult? by field(EventFields.Enum("launch_result", DaemonLaunchResult::class.java))
    var source: DaemonLaunchSource? by field(EventFields.Enum("launch_source", DaemonLaunchSource::class.java))
    var exitCode: Int? by field(EventFields.Int("exit_code"))
    /**
     * A value must begin with one of the listed package prefixes or with UNKNOWN, followed by word
     * characters or dots. java.io.IOException matches through the java. prefix followed by
     * io.IOException, while org.example.Foo starts with no listed prefix.
     */
    var exceptionType: String? by field(
      EventFields.StringValidatedByInlineRegexp(
        "exception_type",
        "((com\\.intellij\\.|com\\.jetbrains\\.|com\\.sun\\.|io\\.ktor\\.|io\\.netty\\.|java\\.|javax\\.|kotlin\\.|kotlinx\\.|org\\.intellij\\.|org\\.jetbrains\\.|sun\\.)|UNKNOWN)[\\w.]+"
      )
    )
    /**
     * totalAttempts and consecutiveAttempt are independent Ints; this class does not relate them.
     */
    var totalAttempts: Int? by field(EventFields.Int("total_attempts"))
    var consecutiveAttempt: Int? by field(EventFields.Int("consecutive_attempt"))
    var durationMs: Long? by field(EventFields.Long("duration_ms"))
    var cpuArch: CpuArchitectureType? by field(EventFields.Enum("cpu_arch", CpuArchitectureType::class.java))
    var clientVersion: String? by field(EventFields.StringValidatedByRegexp("client_version", "version"))
    var daemonVersion: String? by field(EventFields.StringValidatedByRegexp("daemon_version", "version"))
  }

  class DaemonUnresponsive : FieldListDescription() {
    var source: DaemonLaunchSource? by field(EventFields.Enum("launch_source", DaemonLaunchSource::class.java))
    var totalAttempts: Int? by field(EventFields.Int("total_attempts"))
    var consecutiveAttempt: Int? by field(EventFields.Int("consecutive_attempt"))
    var cpuArch: CpuArchitectureType? by field(EventFields.Enum("cpu_arch", CpuArchitectureType::class.java))
    var clientVersion: String? by field(EventFields.StringValidatedByRegexp("client_version", "version"))
    var daemonVersion: String? by field(EventFields.StringValidatedByRegexp("daemon_version", "version"))
  }

  class DaemonStopped : FieldListDescription() {
    /**
     * Uptime is in seconds, unlike the millisecond durations in the other daemon events.
     */
    var uptimeSeconds: Long? by field(EventFields.Long("uptime_seconds"))
    var cpuArch: CpuArchitectureType? by field(EventFields.Enum("cpu_arch", CpuArchitectureType::class.java))
    var clientVersion: String? by field(EventFields.StringValidatedByRegexp("client_version", "version"))
    var daemonVersion: String? by field(EventFields.StringValidatedByRegexp("daemon_version", "version"))
  }
}
