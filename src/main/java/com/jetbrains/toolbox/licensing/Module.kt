/*
 * Registers the licensing services as Koin singletons, each built from container-provided
 * dependencies. The feed-based component feeds the aggregate license info provider, which in turn
 * backs the product license provider. Each one gets the container's CoroutineScope, and the latter
 * two also get its Clock.
 */
package com.jetbrains.toolbox.licensing

import com.jetbrains.toolbox.tools.provider.AvailableSubscriptionsProvider
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ProductLicenseProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import org.koin.core.qualifier.named
import org.koin.dsl.module

val licenseModule = module {

  // Each license info component is registered under a qualifier of its own type
  single<LicenseInfoProviderComponent>(named<FeedLicenseInfoProvider>()) {
    FeedLicenseInfoProvider(
      availableTools = get<AvailableToolsFacade>(),
      coroutineScope = get<CoroutineScope>(),
    )
  }

  single<LicenseInfoProvider> {
    // getAll returns every LicenseInfoProviderComponent binding whatever its qualifier, so a
    // component registered under a new qualifier is picked up here without changing this block.
    val providerComponents = getAll<LicenseInfoProviderComponent>()
    LicenseInfoProviderImpl(
      providerComponents,
      availableToolsFacade = get<AvailableToolsFacade>(),
      availableSubscriptionsProvider = get<AvailableSubscriptionsProvider>(),
      clock = get<Clock>(),
      coroutineScope = get<CoroutineScope>(),
    )
  }
  // Resolving this single first builds the LicenseInfoProvider it needs, and through it the
  // registered components.
  single<ProductLicenseProvider> {
    ProductLicenseProviderImpl(
      licenseInfoProvider = get<LicenseInfoProvider>(),
      clock = get<Clock>(),
      coroutineScope = get<CoroutineScope>(),
    )
  }
}
