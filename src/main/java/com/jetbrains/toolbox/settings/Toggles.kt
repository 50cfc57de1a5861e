package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import kotlinx.coroutines.flow.StateFlow

/** A program feature that an outside source (the organisation's server) can switch on. */
interface FeatureToggle

/** Where switched-on [FeatureToggle]s come from. */
interface FeatureTogglesSource {
    suspend fun featureToggles(): Set<FeatureToggle>
}

/** All sources together: a toggle is on when any source switches it on. */
class AggregatedFeatureToggles(private val sources: List<FeatureTogglesSource>) {
    suspend operator fun contains(toggle: FeatureToggle): Boolean = sources.any { toggle in it.featureToggles() }
}

/** Settings an organisation may force, which the settings screens then show as locked. */
enum class LockedSetting {
    InstallUpdatesAutomatically,
    InstallToolUpdatesAutomatically,
    UpdateToolboxPluginsAutomatically,
    SendStatistics,
}

/** Something that forces settings (the organisation's configuration). */
interface LockedSettingsContributor {
    val lockedSettings: StateFlow<Collection<LockedSetting>>
}

/** The settings locked by any contributor. */
class LockedSettingsProvider(contributors: List<LockedSettingsContributor>) {
    val lockedSettings: StateFlow<Collection<LockedSetting>> =
        combineStates(contributors.map { it.lockedSettings }) { locked -> locked.flatten().toSet() }
}
