package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticInfoCollector
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.components.AccountDropdownField
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.gateway.hints.EnvironmentHint
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.ui.theme.BackgroundColors
import com.jetbrains.toolbox.platform.ui.theme.ThemeColor

import java.io.Closeable
import java.net.URI

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Defines an interface to the development services provided by the vendor or a third party, which we refer to as development
 * environment providers.
 *
 * On the lowest level, an implementation of this interface could be hard-coded, or be quite flexible - enumerate the
 * available data sources from a plugin configuration, or any other sort of externally configurable service, and then add
 * a development environment to the provider, or simply relay the existing data. When the environment interface specifies
 * how to extract certain information that can be useful for configurations or any other platform services, and generally
 * a way perform some action, it should contain all the means to deliver the convenience for the user, so that the existing
 * functions of many common cases can be reused by the implementor.
 *
 * In addition to managing the connections, there is a need to communicate with the user. The UI has an API part, it allows
 * to pass the configurable fields and validate strings. If the environment defines reacting on a custom link, this
 * component exposes a property indicating that.
 *
 * The URI handler is a separate concern and there needs to be a couple of things to be exposed to support it, not much.
 * The provider might need to react to an event that requires an authentication process, for example, failed connection
 * when it was prepared. In this case the root page needs to be shown, and the custom authentication page is expected
 * to be popped by the provider.
 */
interface DevEnvironmentProvider : Closeable {
  /**
   * Environments served by this provider carry this value as the providerId of their
   * DevEnvironmentId.
   */
  val id: DevEnvironmentProviderId
  val name: String

  /**
   * This is the flag a caller can check before opening newEnvironmentPage.
   */
  val canCreateNewEnvironments: Boolean

  /**
   * Defines if the provider should show in the main navigation or hide if it can never have have any environments
   */
  val isSingleEnvironment: Boolean

  /**
   * Scope for the provider's own background work, such as loading environments.
   */
  val coroutineScope: CoroutineScope

  /**
   * The provider can have an icon, this one will be used by the core UI, to display the available options for
   * pulling data. If an icon is not provided, the plugin will fall back to a default icon.
   */
  val icon: ImageResource? get() = null

  val backgroundColors: BackgroundColors
  val islandColors: ThemeColor

  /**
   * Read together with isLoading: an empty list while loading is true does not yet mean the
   * provider has no environments.
   */
  val environments: StateFlow<List<DevEnvironment>>

  /**
   * Returns a list of active environment hints for this provider e.g. "your running instance will be stopped"
   */
  val environmentHints: StateFlow<List<EnvironmentHint>>

  /**
   * Indicates to the consumer that a call to load environments might be happening at the moment.
   */
  val isLoading: StateFlow<Boolean>

  /**
   * The single icon to be shown in the place of environments if there are not even to list.
   */
  val noEnvironmentsIcon: ImageResource? get() = null
  /**
   * Null by default, like the other no-environments members. A provider opts in by overriding it.
   */
  val noEnvironmentsDescription: String? get() = null
  /**
   * Text for the call-to-action shown with the empty state. It is localizable, unlike the
   * plain-string description above.
   */
  val noEnvironmentsCtaText: LocalizableString? get() = null

  /**
   * The string to show in the place of environments if the provider is loading at the moment.
   */
  val loadingEnvironmentsDescription: LocalizableString? get() = null

  /**
   * The default throws IllegalStateException through error(). Only a provider that overrides this
   * can serve a new-environment page, so callers should not reach it otherwise.
   */
  fun newEnvironmentPage(): UiPage {
    error("No UI for new environment available")
  }

  /**
   * This might replace the page even if there is a successful authentication, for example - when there are
   * several options that belong to the same authentication family.
   */
  fun overridePage(): UiPage? = null

  /**
   * Adds the ability to contribute an additional set of actions to be shown at the "hamburger" -
   * "three dots" menu at the top right of the provider's page. Can be used for switching the account on the
   * same service provider, possible also available in the management dropdown.
   */
  val extraActions: StateFlow<List<ActionDescription>>

  /**
   * Null by default, meaning the provider offers no account dropdown.
   */
  fun accountDropDown(): AccountDropdownField? = null

  /** Asks the provider to load its environments again (the refresh of the provider page). */
  fun loadEnvironments()

  /**
   * Suspending, so handling a link may wait on slow work such as authentication. Per the contract
   * above, the provider may need the root page shown and then push its own authentication page.
   */
  suspend fun handleUri(uri: URI)

  /**
   * Environments in sub-menus may want to perform some operations with environments that are in sub-menus only
   * if their parent is visible. If the parent is hidden, this function will be set to `false`.
   */
  fun setVisible(isVisible: Boolean)

  /**
   * If the implementation supports diagnostics information collection, its contents are returned.
   */
  val diagnosticInfoCollector: DiagnosticInfoCollector?
}
