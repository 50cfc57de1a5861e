package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes

/** How often the organisation's settings are fetched again and its forced settings checked; the server may set both. */
class EnterpriseSettingsControlIntervalsProvider(
  private val controlIntervalsProvider: EnterpriseToolboxSettingsProvider,
) {
  val settingsUpdateInterval: Duration
    get() = controlIntervalsProvider.settings.value.settingsUpdateInterval?.value ?: 1.hours

  val forcedSettingsUpdateInterval: Duration
    get() = controlIntervalsProvider.settings.value.forcedSettingsUpdateInterval?.value ?: 10.minutes
}
