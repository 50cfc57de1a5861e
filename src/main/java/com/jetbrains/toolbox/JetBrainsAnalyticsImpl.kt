/*
 * Collects feature-usage events into a local one-event-per-line JSON log and periodically
 * validates and uploads them. Events logged through logger pass through logWriter into a bounded
 * channel; a consumer coroutine appends each one to the log sink under eventLogFileMutex, but only
 * while enabled. A second coroutine applies the initial enabled setting, unlocks the mutex, then
 * loops: it dumps daily states and baseline metrics, sends once the statistics period has elapsed,
 * and emits a heartbeat. Sending flushes the file, reads and validates events, batches them into
 * reports and posts each one, then truncates the log. Functions suffixed Unsafe are called with
 * the mutex held.
 */
package com.jetbrains.toolbox

import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogWriter
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusRecord
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusReport
import com.jetbrains.fus.reporting.model.userIdToBucket
import com.jetbrains.fus.reporting.schema.EventLogGroup
import com.jetbrains.fus.reporting.serialization.serializable.lion3.LogEventSerializer
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusReportSerializer
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.common.datetime.EPOCH
import com.jetbrains.toolbox.common.extensions.nullIfBlank
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.fus.FeatureStateReporterEntity
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusAssistant
import com.jetbrains.toolbox.fus.FusAssistantProvider
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.OSFlavorForStatistics
import com.jetbrains.toolbox.fus.OSForStatistics
import com.jetbrains.toolbox.fus.OSVersionForStatistics
import com.jetbrains.toolbox.fus.Product
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.intellij.IntelliJSplitModeHelper
import com.jetbrains.toolbox.intellij.intellij
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.settings.BackgroundEffects
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.settings.Theme
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.provider.ProductLicense
import com.jetbrains.toolbox.tools.provider.ProductLicenseProvider
import com.jetbrains.toolbox.util.isAutomatedTest
import kotlin.io.use
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.encodeToBufferedSink
import okio.BufferedSink
import okio.FileSystem
import okio.Path
import okio.buffer
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class JetBrainsAnalyticsImpl(
  deviceId: String,
  override val logFile: Path,
  private val sentEventsFile: Path,
  private val settingsManager: SettingsManager,
  private val downloadManager: DownloadManager,
  private val storageManager: StorageManager,
  private val themeManager: ThemeManager,
  private val performanceMetrics: PerformanceMetrics?,
  private val intelliJSplitModeHelper: IntelliJSplitModeHelper,
  private val keychain: Keychain,
  private val fileSystem: FileSystem,
  private val os: Os,
  private val fusAssistantProviders: List<FusAssistantProvider>,
  private val productLicenseProvider: ProductLicenseProvider,
  coroutineScope: CoroutineScope,
) :
  JetBrainsAnalytics {

  /**
   * Compared against a five-minute window by heartbeat; starting at EPOCH makes the first check
   * pass.
   */
  private var myHeartbeatDumpedAt: Instant = Instant.EPOCH
  /**
   * These day-based timestamps start at EPOCH, so the first isTimeToDump check passes at once;
   * after that each group is logged again only once more than a day has passed.
   */
  private var myStateDumpedAt: Instant = Instant.EPOCH
  private var myUserStateDumpedAt: Instant = Instant.EPOCH
  private var myToolsStatesDumpedAt: Instant = Instant.EPOCH
  private var myIntellijPreferencesDumpedAt: Instant = Instant.EPOCH
  /**
   * Channels whose installedTools event was logged since the last daily dump; addToolStates skips
   * them until the next dump clears the set.
   */
  private val channelsDumped = mutableSetOf<ChannelId>()
  private var myProjectsStatesDumpedAt: Instant = Instant.EPOCH
  private var myPerformanceDumpedToLogAt: Instant = Instant.EPOCH
  private var myBaselineDumpedAt: Instant = Instant.EPOCH
  /**
   * Starting at EPOCH makes the first backgroundSend send immediately.
   */
  private var myLastSendAt: Instant = Instant.EPOCH
  private val myStartTime: Instant = Clock.System.now()

  // Held until the initial enabled state has been applied
  private val eventLogFileMutex = Mutex(locked = true)
  /**
   * The capacity is 1000 and writeEvent uses trySend, so while the buffer is full new events are
   * dropped rather than blocking the code that logs them.
   */
  private val logEventChannel = Channel<LogEvent>(1000)
  /**
   * encodeDefaults writes fields that still hold their default values instead of omitting them.
   */
  private val json =
    Json(jsonx) {
      encodeDefaults = true
    }

  /**
   * Pretty printing is switched off so each event occupies exactly one line; getRawEventsUnsafe
   * splits the file by lines.
   */
  private val oneLineJson: Json =
    Json(json) {
      prettyPrint = false
    }

  private val logWriter =
    object : FeatureUsageLogWriter {
      override fun writeEvent(event: LogEvent) {
        logEventChannel.trySend(event)
      }
    }

  /**
   * Only the bucket derived from deviceId reaches the logger, not the raw id.
   */
  override val logger: FeatureUsageLogger =
    FeatureUsageLogger(
      1,
      sessionId,
      Build.buildNumber.value,
      deviceId.userIdToBucket(),
      logWriter,
    )

  /**
   * Null until initLogFileUnsafe first opens it. After a reset while disabled it still references
   * the closed sink, which is why every write and flush checks enabled first.
   */
  private var eventLogFileSink: BufferedSink? = null

  /**
   * Changed only by enableUnsafe, so it always reflects the last value applied under the mutex.
   */
  override var enabled: Boolean = false
    private set

  init {
    // The mutex was created locked, so the consumer below cannot write an event before
    // enableUnsafe has opened or skipped the sink.
    coroutineScope.launch {
      enableUnsafe(settingsManager.settings.value.statistics.enabled)
      eventLogFileMutex.unlock()

      // The first pass runs five seconds after start. Later passes follow each five-minute delay,
      // plus however long the work itself takes.
      delay(5.seconds)
      while (true) {
        addStates()
        addBaselineMetrics()
        backgroundSend()
        delay(5.minutes)
        heartbeat()
      }
    }
    coroutineScope.launch {
      // Events wait in the channel until the mutex is free. They are silently dropped when
      // statistics are disabled or no sink exists.
      for (logEvent in logEventChannel) {
        eventLogFileMutex.withLock {
          if (enabled) {
            eventLogFileSink?.let {
              oneLineJson.encodeToBufferedSink(LogEventSerializer, logEvent, it)
              it.writeUtf8(System.lineSeparator())
            }
          }
        }
      }
    }
  }

  private suspend fun backgroundSend() {
    // The next send is due one statisticsPeriod after the last attempt. For example, with a period
    // of one day and a last send at 09:00, the first pass after 09:00 the next day sends.
    val timestampOfSend = myLastSendAt + settingsManager.settings.value.internal.statisticsPeriod
    if (Clock.System.now() > timestampOfSend) {
      flushReadSendAndReset()
    }
  }

  private suspend fun flushReadSendAndReset() {
    // The highest-priority active provider wins; at least one provider must be active, or maxBy
    // throws NoSuchElementException.
    val fusAssistantProvider = fusAssistantProviders.filter { it.isActive() }.maxBy { it.priority }
    val fusAssistant = fusAssistantProvider.getFusAssistant()
    if (fusAssistant == null) {
      Logger.warn("FUS assistant not processed, can't send feature usage statistics")
      // The attempt time is recorded even though nothing was sent, so the next try waits a full
      // period.
      myLastSendAt = Clock.System.now()
      return
    }

    eventLogFileMutex.withLock {
      // Flushing first puts events still buffered in the sink into the file before it is read.
      flushEventLogFileUnsafe()

      if (enabled) {
        val reports = readMetricsFromFileUnsafe(fusAssistant)

        for (report in reports) {
          val result = sendMetrics(fusAssistant, report)
          // Returning here leaves withLock without resetting the log, so the file keeps its events
          // and they are read again on the next attempt.
          if (result == SubmissionResult.NetworkError) {
            return
          }
        }
      }

      // This also runs when disabled; then it only closes the sink and opens no new one.
      resetLogFileUnsafe()
    }
  }

  override suspend fun flushEventLogFile() {
    eventLogFileMutex.withLock {
      flushEventLogFileUnsafe()
    }
  }

  private suspend fun flushEventLogFileUnsafe() {
    if (enabled) {
      eventLogFileSink?.flush()
    }
  }

  override suspend fun enable(enabled: Boolean) {
    eventLogFileMutex.withLock {
      enableUnsafe(enabled)
    }
  }

  private suspend fun enableUnsafe(enabled: Boolean) {
    // Repeating the current value does nothing. Otherwise the log is reset: enabling opens a
    // fresh, empty file and logs baseline metrics if a day has passed, while disabling closes the
    // sink.
    if (this.enabled == enabled) return

    this.enabled = enabled
    resetLogFileUnsafe()

    if (enabled) {
      addBaselineMetrics()
    }
  }

  private fun heartbeat() {
    val instant = Clock.System.now()
    // Skipped if the last heartbeat was under five minutes ago; e.g. a heartbeat at 12:00 blocks
    // another until 12:05.
    if (instant < myHeartbeatDumpedAt + 5.minutes) {
      return
    }

    performanceMetrics?.updatePerformanceData()
    logger.log(Fus.Counters.Performance.heartbeat)
    myHeartbeatDumpedAt = Clock.System.now()
  }

  override suspend fun forceSend() {
    flushReadSendAndReset()
  }

  override fun addSettingsStates(
    newSettings: SelfSettings,
    oldSettings: SelfSettings,
    forced: Boolean,
  ) {
    // Each field is logged only when it differs between old and new settings, or when forced.
    // addStates passes a default SelfSettings with forced, so every field is logged.
    if (forced || oldSettings.update.installAutomatically != newSettings.update.installAutomatically) {
      addToolboxSettingsState(
        FusEnums.ToolboxSettingsField.AUTOUPDATE_TOOLBOX,
        newSettings.update.installAutomatically,
      )
    }
    if (forced || oldSettings.tools.updateAllAutomatically != newSettings.tools.updateAllAutomatically) {
      addToolboxSettingsState(
        FusEnums.ToolboxSettingsField.AUTOUPDATE_ALL_TOOLS,
        newSettings.tools.updateAllAutomatically,
      )
    }
    if (forced || oldSettings.tools.createStartMenuShortcuts != newSettings.tools.createStartMenuShortcuts) {
      addToolboxSettingsState(
        FusEnums.ToolboxSettingsField.START_MENU_SHORTCUT_ALL_TOOLS,
        newSettings.tools.createStartMenuShortcuts,
      )
    }
    if (forced || oldSettings.ui.hotkey != newSettings.ui.hotkey) {
      // Only whether a hotkey is set is reported, never the key itself.
      addToolboxSettingsState(FusEnums.ToolboxSettingsField.GLOBAL_HOTKEY, newSettings.ui.hotkey.isNotEmpty())
    }
    if (forced || newSettings.channelHistory != oldSettings.channelHistory) {
      // Rollback counts as on only when more than one history entry is kept: 2 gives true, 1 gives
      // false.
      addToolboxSettingsState(FusEnums.ToolboxSettingsField.ROLLBACK, newSettings.channelHistory > 1)
    }
    if (forced || oldSettings.autostart != newSettings.autostart) {
      addToolboxSettingsState(FusEnums.ToolboxSettingsField.AUTORUN, newSettings.autostart)
    }
    if (forced || oldSettings.startMenuShortcut != newSettings.startMenuShortcut) {
      addToolboxSettingsState(FusEnums.ToolboxSettingsField.START_MENU_SHORTCUT, newSettings.startMenuShortcut)
    }
    if (forced || oldSettings.shellScripts.enabled != newSettings.shellScripts.enabled) {
      addToolboxSettingsState(FusEnums.ToolboxSettingsField.SHELL_SCRIPTS, newSettings.shellScripts.enabled)
    }
    if (forced || oldSettings.internal.multiWindowMode != newSettings.internal.multiWindowMode) {
      addToolboxSettingsState(FusEnums.ToolboxSettingsField.MULTIWINDOW_MODE, newSettings.internal.multiWindowMode)
    }
    if (forced || oldSettings.install_location != newSettings.install_location) {
      // True only when a location is set and its string differs from the standard data location
      // path.
      addToolboxSettingsState(
        FusEnums.ToolboxSettingsField.CUSTOM_LOCATION,
        !newSettings.install_location.isNullOrEmpty() &&
                newSettings.install_location != StandardPaths.toolboxDataLocation.toString(),
      )
    }
    if (forced || oldSettings.ui.backgroundEffects != newSettings.ui.backgroundEffects) {
      addToolboxSettingsState(
        FusEnums.ToolboxSettingsField.USE_BACKGROUND_EFFECTS,
        newSettings.ui.backgroundEffects != BackgroundEffects.TurnOff,
      )
    }
    if (forced || oldSettings.ui.theme != newSettings.ui.theme) {
      // Logs the chosen theme setting together with the theme currently in effect, dark or light.
      logger.log(
        Fus.States.Settings.theme,
        newSettings.ui.theme,
        if (themeManager.isDarkTheme().value) Theme.Dark else Theme.Light,
      )
    }
    if (forced || oldSettings.ui.language != newSettings.ui.language) {
      logger.log(Fus.States.Settings.language, newSettings.ui.language, true)
    }
    if (forced || oldSettings.proxy.type != newSettings.proxy.type) {
      logger.log(Fus.States.Settings.proxy, newSettings.proxy.type)
    }
  }

  override suspend fun addToolStatuses(tools: Map<ChannelId, ToolInstance>) {
    // Counts and the timestamp are updated only when a day has passed and there is at least one
    // tool; an empty map leaves the timestamp, so the next non-empty call dumps.
    val shouldDump = isTimeToDump(myToolsStatesDumpedAt) && tools.isNotEmpty()
    addToolStates(tools, shouldDump)
    addToolCountStates(tools, shouldDump)

    if (shouldDump) {
      myToolsStatesDumpedAt = Clock.System.now()
    }
  }

  override fun addRegionState(region: UIRegion) {
    if (isTimeToDump(myIntellijPreferencesDumpedAt)) {
      logger.log(Fus.States.Settings.region, region)
      myIntellijPreferencesDumpedAt = Clock.System.now()
    }
  }

  private fun addStates() {
    if (isTimeToDump(myStateDumpedAt)) {
      addSettingsStates(settingsManager.settings.value, SelfSettings(), forced = true)
      val storage = storageManager.storage.value
      logger.log(Fus.States.UI.tabs, storage.selectedMainPageTab)
      logger.log(Fus.States.OperatingSystem.name, OSForStatistics)
      logger.log(Fus.States.OperatingSystem.version, OSFlavorForStatistics, OSVersionForStatistics)
      logger.log(Fus.States.OperatingSystem.architecture, CpuArch.current.archName)
      // Only the three known keychain backends are logged; any other backend value is skipped.
      keychainBackend(keychain)?.let {
        logger.log(Fus.States.OperatingSystem.keychain, it)
      }

      FeatureStateReporterEntity.all().forEach { it.reporter() }
      myStateDumpedAt = Clock.System.now()
    }
  }

  override fun addUserStates(accountManager: AccountManager) {
    if (isTimeToDump(myUserStateDumpedAt)) {
      val jbaAccount = accountManager.jba.activeAccount.value
      val eaAccount = accountManager.enterprise.activeAccount.value
      logger.log(
        Fus.States.User.authenticated,
        jbaAccount != null,
        false,
        eaAccount != null,
      )
      val productLicenseInfo = productLicenseProvider.state.value
      logger.log(
        Fus.States.User.subscriptions,
        productLicenseInfo.app,
        productLicenseInfo.dul,
      )
      // Available subscriptions are logged only when there is no app license and no enterprise
      // account.
      if (!productLicenseInfo.app && eaAccount == null) {
        logger.log(
          Fus.States.UI.availableSubscriptions,
          storageManager.storage.value.displayAvailableSubscriptions,
          "Unknown",
        )
      }
      productLicenseInfo.list.forEach { productInfo ->
        logger.logVararg(Fus.States.User.licenses) {
          name = productInfo.displayName
          code = productInfo.codeString
          type = productInfo.type
        }
      }

      // Only derived counts and flags are logged, never the name or address. Name length here is
      // untrimmed. Words are counted after trimming and splitting on runs of whitespace: " Ann
      // Lee " gives 2.
      jbaAccount?.let { account ->
        val nameLen = account.fullName.length
        val nameWordCount = if (account.fullName.isBlank()) 0 else account.fullName.trim().split("\\s+".toRegex()).size
        val nameScript = detectNameScript(account.fullName)
        val nameHasDiacritics = hasDiacritics(account.fullName)
        val nameHasEmojiOrSymbols = hasEmojiOrSymbols(account.fullName)
        val nameHasHyphen = account.fullName.contains('-')
        val nameHasApostrophe = account.fullName.contains('\'')

        val (localPart, domain, hasPlusTag) = parseEmail(account.email)
        val emailLength = account.email.length
        val emailLocalLength = localPart.length
        val emailDomainLength = domain.length

        logger.logVararg(Fus.States.User.identityMetrics) {
          accountType = FusEnums.Account.JBA
          fullNameLength = nameLen
          fullNameWordCount = nameWordCount
          fullNameScript = nameScript
          fullNameHasDiacritics = nameHasDiacritics
          fullNameHasEmojiOrSymbols = nameHasEmojiOrSymbols
          fullNameHasHyphen = nameHasHyphen
          fullNameHasApostrophe = nameHasApostrophe
          this.emailLength = emailLength
          emailLocalPartLength = emailLocalLength
          this.emailDomainLength = emailDomainLength
          emailHasPlusTag = hasPlusTag
        }
      }

      eaAccount?.let { account ->
        val nameTrimmed = account.fullName.trim()
        // Unlike the JBA branch, name length is measured after trimming, and a null email counts
        // as length 0.
        val nameLen = nameTrimmed.length
        val nameWordCount = if (account.fullName.isBlank()) 0 else account.fullName.trim().split("\\s+".toRegex()).size
        val nameScript = detectNameScript(account.fullName)
        val nameHasDiacritics = hasDiacritics(account.fullName)
        val nameHasEmojiOrSymbols = hasEmojiOrSymbols(account.fullName)
        val nameHasHyphen = account.fullName.contains('-')
        val nameHasApostrophe = account.fullName.contains('\'')

        val (localPart, domain, hasPlusTag) = parseEmail(account.email)
        val emailLength = account.email?.length ?: 0
        val emailLocalLength = localPart.length
        val emailDomainLength = domain.length

        logger.logVararg(Fus.States.User.identityMetrics) {
          accountType = FusEnums.Account.TBE
          fullNameLength = nameLen
          fullNameWordCount = nameWordCount
          fullNameScript = nameScript
          fullNameHasDiacritics = nameHasDiacritics
          fullNameHasEmojiOrSymbols = nameHasEmojiOrSymbols
          fullNameHasHyphen = nameHasHyphen
          fullNameHasApostrophe = nameHasApostrophe
          this.emailLength = emailLength
          emailLocalPartLength = emailLocalLength
          this.emailDomainLength = emailDomainLength
          emailHasPlusTag = hasPlusTag
        }
      }
      myUserStateDumpedAt = Clock.System.now()
    }
  }

  enum class SubmissionResult {
    Accepted, Rejected, NetworkError
  }

  /**
   * withContext covers reading the file's lines; they are decoded lazily, on the consumer's
   * dispatcher, when the sequence is iterated.
   */
  private suspend fun getRawEventsUnsafe(): Sequence<LogEvent> = withContext(Dispatchers.IO) {
    // All non-blank lines are read into memory inside the IO context. A line that fails to decode
    // throws when iteration reaches it, so the exception propagates out of flushReadSendAndReset.
    val lines = mutableListOf<String>()
    fileSystem.read(logFile) {
      while (!exhausted()) {
        val line = readUtf8Line()
        if (line.isNullOrBlank()) continue
        lines += line
      }
    }
    lines.asSequence().map { json.decodeFromString(LogEventSerializer, it) }
  }

  private suspend fun resetLogFileUnsafe() {
    // The sink is always closed first, so a reset never leaves two sinks open on the same file.
    eventLogFileSink?.close()
    if (enabled) {
      initLogFileUnsafe()
    }
  }

  private suspend fun initLogFileUnsafe() {
    logFile.parent?.let {
      fileSystem.createDirectories(it)
    }
    // okio's sink replaces any existing content, so the log restarts empty after every reset.
    eventLogFileSink = fileSystem.sink(logFile).buffer()
  }

  private suspend fun addToolStates(
    tools: Map<ChannelId, ToolInstance>,
    shouldDump: Boolean,
  ) {
    if (shouldDump) {
      // A new daily dump clears the set, so every channel is logged again and the totals below
      // cover them all.
      channelsDumped.clear()
    }
    var customDirTotal = 0
    var customNameTotal = 0
    var eapEnalbedTotal = 0
    var runAsAdminTotal = 0
    var runInSplitModeTotal = 0
    tools.forEach { (channelId, toolInstance) ->
      if (channelsDumped.contains(channelId)) {
        return@forEach
      }
      val tool = toolInstance.tool
      val channel = toolInstance.channel
      val quality = channel.updateFilter.quality
      val intellijExtensions = channel.intellij
      val hasCustomDirectories = intellijExtensions?.ideDirectories?.isCustomized ?: false
      if (hasCustomDirectories) {
        customDirTotal++
      }
      val hasCustomName = channel.customName != null
      if (hasCustomName) {
        customNameTotal++
      }
      val isInterestedInEap = quality.order > 10000
      if (isInterestedInEap) {
        eapEnalbedTotal++
      }
      val splitModeState =
        intelliJSplitModeHelper.getSplitModeState(channel, tool as EphemeralTool)
      if (splitModeState == true) {
        runInSplitModeTotal++
      }
      logger.logVararg(Fus.States.Common.installedTools) {
        product = tool.toolId
        build = tool.buildNumber
        stayOn = channel.updateFilter.version?.name
        stayOnEnabled = channel.updateFilter.version != null
        autoupdateEnabled = channel.autoUpdate
        customDirectory = FusEnums.State.of(hasCustomDirectories)
        customName = FusEnums.State.of(hasCustomName)
        manuallyInstalled = false
        val runAsAdmin =
          if (os == Os.Windows) toolInstance.channel.runAsAdministrator else null
        if (runAsAdmin == true) {
          runAsAdminTotal++
        }
        this.runAsAdmin = runAsAdmin
        this.runInSplitMode = splitModeState
        this.quality = quality.name.lowercase()
        // Heap size is set only when xmx is present and non-blank.
        intellijExtensions?.xmx?.nullIfBlank?.let {
          heapSize = it
        }
      }
      channelsDumped += channelId
    }
    if (shouldDump) {
      addToolSettingsState(
        FusEnums.ToolSettingsField.CUSTOM_SETTINGS_DIRECTORIES,
        customDirTotal > 0,
        customDirTotal,
      )
      addToolSettingsState(FusEnums.ToolSettingsField.RENAME_USAGES, customNameTotal > 0, customNameTotal)
      addToolSettingsState(FusEnums.ToolSettingsField.EAP_ENABLED, eapEnalbedTotal > 0, eapEnalbedTotal)
      addToolSettingsState(FusEnums.ToolSettingsField.RUN_AS_ADMIN, runAsAdminTotal > 0, runAsAdminTotal)
      addToolSettingsState(
        FusEnums.ToolSettingsField.RUN_IN_SPLIT_MODE,
        runInSplitModeTotal > 0,
        runInSplitModeTotal,
      )
    }
  }

  private fun addToolCountStates(tools: Map<ChannelId, ToolInstance>, shouldDump: Boolean) {
    if (shouldDump) {
      logger.log(Fus.States.Common.toolCount, tools.size, 0)
    }
  }

  private fun addToolboxSettingsState(field: FusEnums.ToolboxSettingsField, state: Boolean) {
    logger.log(Fus.States.Settings.toolbox, field, FusEnums.State.of(state))
  }

  private fun addToolSettingsState(field: FusEnums.ToolSettingsField, state: Boolean, amount: Int?) {
    logger.logVararg(Fus.States.Settings.tools) {
      this.field = field
      this.state = FusEnums.State.of(state)
      // A null amount leaves the amount field unset in the event.
      if (amount != null) this.amount = amount
    }
  }

  private fun isTimeToDump(time: Instant): Boolean {
    // The comparison is strict: a dump at 10:00 allows the next one only after 10:00 the following
    // day.
    return Clock.System.now() > time + 1.days
  }

  private fun addBaselineMetric(group: EventLogGroup<*>) {
    logger.logBaseline(group)
  }

  private suspend fun readMetricsFromFileUnsafe(fusAssistant: FusAssistant): Sequence<ValidatedFusReport> {
    // Events that fail validation are dropped with a warning. Valid ones are grouped 200 per
    // record and 20 records per report, so at most 4000 events per report. For example, 4500 valid
    // events make 23 records (22 of 200 and one of 100), which make 2 reports (20 records, then
    // 3).
    return getRawEventsUnsafe()
      .mapNotNull {
        fusAssistant.validateEvent(it).also { validatedEvent ->
          if (validatedEvent == null) {
            Logger.warn("Validation failed for event ${json.encodeToString(LogEventSerializer, it)}")
          }
        }
      }
      .chunked(200)
      .map { ValidatedFusRecord(it) }
      .chunked(20)
      .map {
        // The fourth argument is true when the internal setting is enabled or an automated test is
        // running.
        ValidatedFusReport(
          "TB",
          deviceId(),
          "TB",
          settingsManager.settings.value.internal.enabled || isAutomatedTest(),
          it,
        )
      }
  }

  private suspend fun sendMetrics(fusAssistant: FusAssistant, report: ValidatedFusReport) =
    withContext(Dispatchers.IO) {
      // A PUT to the configured endpoint with /1.0/event-log appended, authorized with the
      // assistant's JWT and carrying the report as content.
      val request =
        HttpRequest.put("${settingsManager.settings.value.internal.statisticsEndpoint}/1.0/event-log")
          .authorizationHeader(fusAssistant.jwt)
          .content(report)
          .build()

      val submissionResult = when (downloadManager.request(request)) {
        is HttpResult.Success<HttpResponse<String>> -> SubmissionResult.Accepted
        is HttpResult.HttpFailure -> SubmissionResult.Rejected
        is HttpResult.NetworkFailure -> SubmissionResult.NetworkError
      }
      // Rejected reports are recorded as sent like accepted ones; only a network failure is logged
      // as discarded. Each report updates the last-send time.
      reportSendingEventsUnsafe(report, submissionResult != SubmissionResult.NetworkError)
      myLastSendAt = Clock.System.now()
      submissionResult
    }

  private fun reportSendingEventsUnsafe(
    report: ValidatedFusReport,
    successful: Boolean,
  ) {
    // Lists event counts per record; two records holding 200 and 50 events give "Sent 200, 50
    // events".
    Logger.info(
      "${if (successful) "Sent" else "Discarded"} ${report.records.joinToString { it.events.size.toString() }} events"
    )

    sentEventsFile.parent?.let {
      fileSystem.createDirectories(it)
    }
    // The sink replaces the file's previous content, so sentEventsFile holds only the most recent
    // report.
    fileSystem.sink(sentEventsFile)
      .buffer()
      .use {
        json.encodeToBufferedSink(ValidatedFusReportSerializer(), report, it)
      }
  }

  private fun addBaselineMetrics() {
    // Logs a baseline for every counter and state group, at most once per day.
    if (isTimeToDump(myBaselineDumpedAt)) {
      (Fus.Counters.groups + Fus.States.groups).forEach { addBaselineMetric(it) }
      myBaselineDumpedAt = Clock.System.now()
    }
  }

  companion object {
    /**
     * The value lives in the companion object, so it is fixed for the process and shared by all
     * instances; it is the last 12 characters of the random UUID's string form.
     */
    private val sessionId: String = Uuid.random().toString().takeLast(12)
  }
}

/**
 * Maps the [Keychain.backend] identifier to the strongly typed [FusEnums.KeychainBackend] value.
 * Returns null when the backend is unknown.
 */
internal fun keychainBackend(keychain: Keychain): FusEnums.KeychainBackend? = when (keychain.backend) {
    "linux-kwallet" -> FusEnums.KeychainBackend.KWallet
    "linux-fallback" -> FusEnums.KeychainBackend.Fallback
    "linux-libsecret" -> FusEnums.KeychainBackend.LibSecret
    else -> null
}

/**
 * Resolves the product code for a [ProductLicense], falling back to
 * [Product.codeByDisplayName] when the license carries no code.
 */
internal val ProductLicense.codeString: String
    get() = code ?: Product.codeByDisplayName(displayName)

/**
 * Classifies a name by the Unicode scripts it contains. More than one script
 * yields [FusEnums.NameScript.MIXED]. Latin-1 and Latin Extended letters count
 * as Latin; Japanese kana and Hangul syllables count as CJK.
 */
internal fun detectNameScript(text: String): FusEnums.NameScript {
    // An empty or whitespace-only name is classified as OTHER before any scanning.
    if (text.isBlank()) return FusEnums.NameScript.OTHER

    var hasLatin = false
    var hasCyrillic = false
    var hasCJK = false
    var hasArabic = false
    var hasHebrew = false

    for (c in text) {
        when {
            // Chars are UTF-16 units, so characters outside the Basic Multilingual Plane arrive as
            // surrogates and match no range. The 0x00C0..0x00FF range also includes the
            // multiplication and division signs, which therefore count as Latin.
            c.code in 0x0041..0x005A || c.code in 0x0061..0x007A -> hasLatin = true
            c.code in 0x00C0..0x00FF -> hasLatin = true
            c.code in 0x0100..0x017F -> hasLatin = true
            c.code in 0x0180..0x024F -> hasLatin = true
            c.code in 0x0400..0x04FF -> hasCyrillic = true
            c.code in 0x4E00..0x9FFF -> hasCJK = true
            c.code in 0x3040..0x30FF -> hasCJK = true
            c.code in 0xAC00..0xD7AF -> hasCJK = true
            c.code in 0x0600..0x06FF -> hasArabic = true
            c.code in 0x0590..0x05FF -> hasHebrew = true
        }
    }

    // For example, "Иван Smith" sets both Latin and Cyrillic, so count is 2 and the result is
    // MIXED; a name made only of digits sets nothing and yields OTHER.
    val count = listOf(hasLatin, hasCyrillic, hasCJK, hasArabic, hasHebrew).count { it }

    return when {
        count > 1 -> FusEnums.NameScript.MIXED
        hasLatin -> FusEnums.NameScript.LATIN
        hasCyrillic -> FusEnums.NameScript.CYRILLIC
        hasCJK -> FusEnums.NameScript.CJK
        hasArabic -> FusEnums.NameScript.ARABIC
        hasHebrew -> FusEnums.NameScript.HEBREW
        else -> FusEnums.NameScript.OTHER
    }
}

/**
 * Returns true if [text] contains any rendered diacritic character.
 *
 * Diacritic forms live in:
 *   - U+0300 - U+036F (Combining Diacritical Marks block)
 *   - U+00C0 - U+00D6, U+00D8 - U+00F6, U+00F8 - U+00FF: precomposed Latin-1 letters
 *     (the multiplication and division signs are skipped)
 *   - U+0100 - U+024F: Latin Extended-A and -B, which are nearly all precomposed
 *     letters with accent marks
 *
 * Presence check only - tells us whether something was typed with accents, not which script.
 */
internal fun hasDiacritics(text: String): Boolean {
    // Both precomposed and decomposed forms match: "José" hits 0x00E9, and "e" followed by U+0301
    // hits the combining range.
    for (c in text) {
        val code = c.code
        if (code in 0x0300..0x036F) return true
        if (code in 0x00C0..0x00D6 || code in 0x00D8..0x00F6 || code in 0x00F8..0x00FF) return true
        if (code in 0x0100..0x024F) return true
    }
    return false
}

/**
 * Returns true if [text] contains any emoji or decorative Unicode symbol.
 *
 * Emoji and symbols live in blocks that are separate from scripts like
 * Latin, Cyrillic, Han, Arabic, etc. So a presence check is enough.
 */
internal fun hasEmojiOrSymbols(text: String): Boolean {
    // codePoints joins surrogate pairs into one value, which the ranges above 0xFFFF need; "Ann 😀"
    // yields 0x1F600 and returns true.
    for (code in text.codePoints().toArray()) {
        if (code in 0x1F300..0x1F5FF) return true // Symbols & Pictographs (includes skin tone modifiers)
        if (code in 0x2600..0x26FF) return true // Miscellaneous Symbols
        if (code in 0x2700..0x27BF) return true // Dingbats (includes some commonly used emoji)
        if (code in 0x1F600..0x1F64F) return true // Emoticons
        if (code in 0x1F680..0x1F6FF) return true // Transport & Map Symbols
        if (code in 0x1F900..0x1F9FF) return true // Supplemental Symbols & Pictographs
        if (code in 0x2000..0x206F) return true // General Punctuation (em / en dash, smart quotes, etc.)
        if (code in 0x2100..0x214F) return true // Letterlike Symbols
    }
    return false
}

internal fun parseEmail(email: String?): Triple<String, String, Boolean> {
    if (email.isNullOrBlank()) return Triple("", "", false)

    val atIndex = email.indexOf('@')
    if (atIndex <= 0 || atIndex >= email.length - 1) return Triple("", "", false)

    val localPart = email.substring(0, atIndex)
    val domain = email.substring(atIndex + 1)
    val hasPlusTag = localPart.contains('+')

    return Triple(localPart, domain, hasPlusTag)
}
