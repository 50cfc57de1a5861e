package com.jetbrains.toolbox.licensing

import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfoEntity
import com.jetbrains.toolbox.tools.provider.AvailableSubscriptionsProvider
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.datetime.Clock
import kotlinx.serialization.Serializable

/** Which component a licence came from, such as "feed" or "jba". */
@Serializable
@JvmInline
value class LicenseSource(val value: String)

/** Writes the licences of one source into the entity database. */
interface LicenseInfoProviderComponent {
    val source: LicenseSource
}

abstract class LicenseInfoProviderComponentImpl(override val source: LicenseSource) : LicenseInfoProviderComponent

/** Every licence the program knows, from all sources. */
interface LicenseInfoProvider {
    val licenseCollection: StateFlow<LicenseCollection<LicenseInfo>>
}

/**
 * Gathers the licences that the [components] keep in the entity database. The components are taken only so that
 * they are built and start writing.
 */
class LicenseInfoProviderImpl(
    @Suppress("unused") private val components: List<LicenseInfoProviderComponent>,
    private val availableToolsFacade: AvailableToolsFacade,
    private val availableSubscriptionsProvider: AvailableSubscriptionsProvider,
    private val clock: Clock,
    coroutineScope: CoroutineScope,
) : LicenseInfoProvider {
    override val licenseCollection: StateFlow<LicenseCollection<LicenseInfo>> =
        query { LicenseInfoEntity.all().map { it.info } }
            .asValuesFlow()
            .map { LicenseCollectionImpl(it.toList(), clock.now()) }
            .stateIn(coroutineScope, SharingStarted.Eagerly, LicenseCollectionImpl())
}
