/*
 * Shows a one-paragraph hint for an empty project list, either a login prompt when the session is
 * expired or a prompt to add favorite projects. It picks the account for the given domain from the
 * current accounts snapshot, checks whether it is expired, and picks the text to match. Link
 * clicks in the text go to the URI handler.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.space
import com.jetbrains.toolbox.ui.localAccountManager
import com.jetbrains.toolbox.viewmodel.projects.SpaceInstanceViewState
import kotlinx.coroutines.flow.StateFlow
import com.jetbrains.toolbox.i18n.gettext.I18n
import org.jetbrains.crystal.TaggedText
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.ui.window.APP_HORIZONTAL_PADDING

/**
 * All inputs come in through the constructor, and invoke only reads them.
 */
internal class ProjectsListEmptyHint(
  private val instanceViewState: SpaceInstanceViewState,
  private val accounts: StateFlow<List<SpaceAccount>>,
  private val i18n: I18n,
  private val modifier: Modifier,
  private val domain: String,
  private val uriHandler: UriHandler
) {

  @Composable
  operator fun invoke() {
    val instanceUrl = instanceViewState.instanceUrl

    // If several accounts share the domain, the first one in the list decides.
    val account = accounts.value.firstOrNull { it.domain == domain }
    // Null when no account matches the domain, which falls through to the favorites hint just like
    // false.
    val isExpired = account?.expired
    // This is read during composition because .current needs a composable context, even though
    // only the expired branch uses it.
    val space = localAccountManager.current.space

    // account!! cannot fail here, because isExpired is true only when an account matched. The
    // login link uses that account's instanceUrl, while the favorites link uses the view state's
    // URL with /p appended.
    when {
      // The clicked link goes through initiateLogin before opening, while the favorites link below
      // opens as given.
      isExpired == true -> TaggedText(
        i18n.tr("Your session has expired. Please [url]{{spaceURL}}|log in[/url] again.", "spaceURL" to account!!.instanceUrl),
        modifier.padding(horizontal = APP_HORIZONTAL_PADDING, vertical = getUnit(0.75)),
      ) { uriHandler.openUri(space.initiateLogin(it)) }

      else -> TaggedText(
        i18n.tr(
          "No favorite projects yet. Add [url]{{projectsURL}}|projects[/url] to favorites in Space to access them from {{appName}}.",
          "projectsURL" to "$instanceUrl/p",
          "appName" to "Toolbox App"
        ),
        modifier.padding(horizontal = APP_HORIZONTAL_PADDING, vertical = getUnit(0.75)),
      ) { uriHandler.openUri(it) }
    }
  }

}
