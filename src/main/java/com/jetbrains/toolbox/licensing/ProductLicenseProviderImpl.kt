package com.jetbrains.toolbox.licensing

import com.jetbrains.toolbox.i18n.gettext.Gettext
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.tools.model.licensing.validForSalesCode
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import com.jetbrains.toolbox.tools.provider.ProductLicense
import com.jetbrains.toolbox.tools.provider.ProductLicenseProvider
import com.jetbrains.toolbox.tools.provider.ProductLicenseState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * A subscription counts as held only when one of the known licences names its code; with no licence (no sign-in,
 * or a server that refuses) nothing is held.
 */
class ProductLicenseProviderImpl(
  licenseInfoProvider: LicenseInfoProvider,
  coroutineScope: CoroutineScope,
) : ProductLicenseProvider {
  override val state: StateFlow<ProductLicenseState> = licenseInfoProvider.licenseCollection
    .map { collection ->
      ProductLicenseState(
        app = collection.licenses.any { it.validForSalesCode(SubscriptionId.registry.APP.value) },
        dul = collection.licenses.any { it.validForSalesCode(SubscriptionId.registry.DUL.value) },
        list = collection.licenses.map { ProductLicense(it.displayName.localize(Gettext.fallback), it.salesCode?.value, it.type.name) },
      )
    }
    .stateIn(coroutineScope, SharingStarted.Eagerly, ProductLicenseState())
}
