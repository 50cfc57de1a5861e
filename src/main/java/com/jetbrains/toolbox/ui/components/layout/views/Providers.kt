package com.jetbrains.toolbox.ui.components.layout.views

import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewState

/**
 * Bundled and external providers; [allProviders] lists the bundled ones first.
 */
internal data class Providers(
  val bundledProviders: List<ProviderSelectorViewState>,
  val externalProviders: List<ProviderSelectorViewState>,
) {
  /**
   * Computed once at construction, not on each read; an entry present in both lists appears twice.
   */
  val allProviders = bundledProviders + externalProviders
}
