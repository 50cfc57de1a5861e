package com.jetbrains.toolbox.accounts.enterprise

import com.jetbrains.toolbox.settings.FeatureToggle
import org.koin.core.module.Module
import org.koin.core.qualifier.named

/** What is known of the organisation's feature flags for the signed-in account. */
sealed interface FeatureFlagsState

/** A refresh is under way; readers wait for its result. */
data object Pending : FeatureFlagsState

/** A state readers may use. */
sealed interface StableState : FeatureFlagsState

/** No organisation account, or the flags could not be fetched: every flag is off. */
data object NotConnected : StableState

/** The flags by id, as the organisation server sent them. */
class FeatureFlagsMap(flags: Map<String, Boolean>) : StableState, Map<String, Boolean> by flags

/** Ties an organisation feature flag (by its id on the server) to a program feature toggle. */
class EnterpriseFeatureFlagReader(val name: String, val featureToggle: FeatureToggle)

/** Lets the organisation switch [featureToggle] through its flag [name]. */
fun Module.registerEnterpriseFeatureFlag(name: String, featureToggle: FeatureToggle) {
    single(named("enterpriseFeatureFlag.$name")) { EnterpriseFeatureFlagReader(name, featureToggle) }
}
