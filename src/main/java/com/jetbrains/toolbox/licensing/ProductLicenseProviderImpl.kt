package com.jetbrains.toolbox.licensing

import com.jetbrains.toolbox.i18n.gettext.Gettext
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.tools.model.licensing.LicenseType
import com.jetbrains.toolbox.tools.model.licensing.validAt
import com.jetbrains.toolbox.tools.model.licensing.validForSalesCode
import com.jetbrains.toolbox.tools.provider.ProductLicense
import com.jetbrains.toolbox.tools.provider.ProductLicenseProvider
import com.jetbrains.toolbox.tools.provider.ProductLicenseState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.datetime.Clock

/**
 * A subscription counts as held only when a paid licence in force (a general one, active and before its end date when
 * the licences change) names its sales code; free and fallback licences hold none. With no licence (no sign-in, or a
 * server that refuses) nothing is held.
 */
class ProductLicenseProviderImpl(
  licenseInfoProvider: LicenseInfoProvider,
  clock: Clock,
  coroutineScope: CoroutineScope,
) : ProductLicenseProvider {
  override val state: StateFlow<ProductLicenseState> = licenseInfoProvider.licenseCollection
    .map { collection ->
      val now = clock.now()
      val inForce = collection.licenses.filter { it.type == LicenseType.GENERAL && it.validAt(now) }
      ProductLicenseState(
        app = inForce.any { it.validForSalesCode("ALL") },
        dul = inForce.any { it.validForSalesCode("DUL") },
        list = collection.licenses.map { ProductLicense(it.displayName.localize(Gettext.fallback), it.salesCode?.value, it.type.name) },
        paidTba = inForce.any { it.validForSalesCode("TBA") },
      )
    }
    .stateIn(coroutineScope, SharingStarted.Eagerly, ProductLicenseState())
}
