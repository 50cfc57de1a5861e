/*
 * Renders the onboarding flow for accepting a proposed enterprise configuration. It switches among
 * a config proposal, a connection-test screen and proxy settings, according to the view model's
 * current screen. The renderer builds the view model from the config URL, the post-join connection
 * flag and a composition-bound coroutine scope, then collects its state flow so each state change
 * recomposes the matching screen. The proposal and test screens both end with
 * IdeServicesConnection, which reads the proxy settings view model's connection status and shows
 * nothing, a loader, or a failure row with retry and proxy links. The proposal screen also shows
 * the company logo, an analytics notice and optional trust-store certificate details.
 */
package com.jetbrains.toolbox.ui.views.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.enterprise.JoinEnterpriseViewModel
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.mime.internal.DataUri
import com.jetbrains.toolbox.common.security.fingerprint
import com.jetbrains.toolbox.common.security.sha256
import com.jetbrains.toolbox.ui.components.ImageFromDataUrl
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.window.TRAY_WIDGET_WIDTH
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import java.security.cert.X509Certificate
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.ContextHelp
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Link
import com.jetbrains.toolbox.ui.components.Loader
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.layout.VSpacer
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

/**
 * Screen renderer for Screen.ProposeEnterpriseConfig; it owns no state itself and delegates all
 * decisions to the view model obtained from toolboxAppViewManager.
 */
class JoinEnterpriseView(private val toolboxAppViewManager: ToolboxAppViewManager): UiRenderer<Screen.ProposeEnterpriseConfig> {

    @Composable
    override fun render(data: Screen.ProposeEnterpriseConfig) {
        // The scope is cancelled when this render leaves the composition, so work the view model
        // starts in it does not outlive the screen.
        val coroutineScope = rememberCoroutineScope()
        // Keyed on URL, flag and scope: recompositions reuse the same view model, and a new one is
        // created only when one of these keys changes, for example when a different configUrl
        // arrives.
        val viewModel = remember(data.configUrl, data.cwmConnectionAfterJoin, coroutineScope) { toolboxAppViewManager.joinEnterprise(data.configUrl , data.cwmConnectionAfterJoin, coroutineScope) }

        View(data) {
            // Collected inside the View body so only this content recomposes when the view model
            // emits a new state.
            val state by viewModel.state.collectAsState()

            // Binding the screen to a val lets the ProposeConfig branch read configSuggestion
            // through a smart cast.
            when (val screen = state.screen) {
                is JoinEnterpriseViewModel.Screen.ProposeConfig -> {
                    ProposeEnterpriseConfig(
                        viewModel = viewModel,
                        machineConfig = screen.configSuggestion.config,
                        onConfigureProxy = viewModel::showProxySettings
                    )
                }
                is JoinEnterpriseViewModel.Screen.Connecting -> {
                    TestEnterpriseConnection(
                        viewModel = viewModel,
                        onConfigureProxy = viewModel::showProxySettings
                    )
                }
                is JoinEnterpriseViewModel.Screen.ProxySettings -> {
                    // Back from proxy settings always returns to the proposal screen, not to the
                    // Connecting screen, whichever screen opened it.
                    ProxySettingsView(
                        proxySettingsViewModel = viewModel.proxySettingsViewModel,
                        onBack = { viewModel.showProposeConfig() }
                    )
                }
            }
        }
    }
}

internal val JoinEnterpriseScreenSectionGap = 4.unit

/**
 * Connection-test screen: the footer Connect button calls onTestConnectionClick, while the body
 * shows the config URL and the shared connection status row.
 */
@Composable
internal fun ViewScope.TestEnterpriseConnection(
  viewModel: JoinEnterpriseViewModel,
  onConfigureProxy: () -> Unit,
) {
  section.wizard(
    modifier = Modifier,
    footer = {
      Button(
        onClick = viewModel::onTestConnectionClick,
      ) {
        val i18n = localI18n.current
        Text(i18n.tr("Connect"))
      }
    }
  ) {
    // i18n is read again here because the footer lambda's value is not in scope in this content
    // lambda.
    val i18n = localI18n.current
    Text(
      text = i18n.tr("Connecting to JetBrains IDE Services"),
      modifier = Modifier.widthIn(max = 300.dp),
      style = MaterialTheme.typography.h1
    )

    VSpacer(2.5.unit)

    SecondaryText(
      text = i18n.tr("Tools and settings will be managed by the organization"),
      modifier = Modifier.widthIn(max = 300.dp)
    )

    VSpacer(2.5.unit)

    Text(
      text = viewModel.configUrl,
      color = CrystalPalette.Blues.secondaryAccent.current
    )

    VSpacer(1.5.unit)

    val proxySettingsViewModel = viewModel.proxySettingsViewModel
    // The lambda is remembered per view model, so IdeServicesConnection receives the same instance
    // across recompositions instead of a fresh one each time.
    val onTest = remember(viewModel) { { viewModel.testConnection() } }
    IdeServicesConnection(
      proxySettingsViewModel = proxySettingsViewModel,
      onTestConnectionAgain = onTest,
      onConfigureProxy = onConfigureProxy
    )
  }
}

/**
 * Proposal screen: the footer offers accept and reject, and the body lays out the suggested
 * machine config, with retry wired to onTestAgainClick rather than testConnection.
 */
@Composable
internal fun ViewScope.ProposeEnterpriseConfig(
  viewModel: JoinEnterpriseViewModel,
  machineConfig: TbeMachineConfig,
  onConfigureProxy: () -> Unit,
) {
  section.wizard(
    modifier = Modifier,
    footer = {
      val cwmConnectionAfter = viewModel.cwmConnectionAfter

      ProposeEnterpriseConfigFooter(
        cwmConnectionAfter = cwmConnectionAfter,
        onAccept = viewModel::onAcceptClick,
        onReject = viewModel::onRejectClick,
      )
    }
  ) {
    val config = machineConfig
    val proxySettingsViewModel = viewModel.proxySettingsViewModel
    EnterpriseConfig(config, proxySettingsViewModel, viewModel::onTestAgainClick, onConfigureProxy)
  }
}

/**
 * Accept/reject footer; the accept button is styled as primary and its label depends on whether a
 * connection follows joining.
 */
@Composable
private fun ProposeEnterpriseConfigFooter(
  cwmConnectionAfter: Boolean,
  onAccept: () -> Unit,
  onReject: () -> Unit,
) = SpacedRow(
  spacing = 2.5.unit
) {
  val i18n = localI18n.current
  Button(onClick = onAccept, primary = true) {
    // With cwmConnectionAfter true the label reads "Log In and Connect", otherwise just "Log In".
    val primaryText = if (cwmConnectionAfter) {
      i18n.tr("Log In and Connect")
    } else {
      i18n.tr("Log In")
    }
    Text(primaryText)
  }

  Button(onClick = onReject) {
    Text(i18n.tr("Reject"))
  }
}

/**
 * Lays out the proposed config top to bottom: logo, heading, management and analytics notice,
 * server link with optional trust-store help, and connection status.
 */
@Composable
fun EnterpriseConfig(
  machineConfig: TbeMachineConfig,
  proxySettingsViewModel: SettingsViewModel.Proxy,
  onTestConnectionAgain: () -> Unit,
  onConfigureProxy: () -> Unit,
) {
  val i18n = localI18n.current
  val uriHandler = LocalUriHandler.current

  Column {
    // When companyLogoUrl is null the safe-call chain yields null and the elvis puts a 140dp
    // spacer in its place, so the heading sits at the same height with or without a logo.
    machineConfig.companyLogoUrl
      ?.let { DataUri(it) }
      ?.let { ImageFromDataUrl(it, modifier = Modifier.size(140.dp), contentDescription = "") }
      ?: VSpacer(140.dp)

    VSpacer(3.5.unit)

    Text(
      text = i18n.tr("Join {{companyName}} on {{ideServicesName}}",
        "companyName" to machineConfig.companyName,
        "ideServicesName" to "JetBrains\u00A0IDE\u00A0Services"
      ),
      modifier = Modifier.widthIn(max = 300.dp),
      style = MaterialTheme.typography.h1
    )

    VSpacer(2.5.unit)

    Column(modifier = Modifier.widthIn(max = 300.dp)) {
      // A missing ideAnalytics section counts as analytics disabled, so the transparency line is
      // hidden.
      val isUsageDataCollected = machineConfig.ideAnalytics?.enabled ?: false
      val text = if (isUsageDataCollected) {
        i18n.tr("Tools and settings will be managed by the organization.")
      } else {
        i18n.tr("Tools and settings will be managed by the organization")
      }
      SecondaryText(text = text)
      if (isUsageDataCollected) {
        // TaggedText takes its colour from LocalTextStyle, so the style is overridden here to
        // match the secondary text above it.
        CompositionLocalProvider(LocalTextStyle provides LocalTextStyle.current.copy(color = CrystalPalette.General.secondaryText.current)) {
          // The [url]target|label[/url] markup builds the link target from tbeServerUrl plus the
          // transparency path, and a click hands that URI to the platform URI handler.
          TaggedText(
            text = i18n.tr("Anonymous usage data and error reports are collected: [url]{{serverURL}}/transparency/ide_details|details[/url]",
              "serverURL" to machineConfig.tbeServerUrl
            ),
            onLinkClick = {
              uriHandler.openUri(it)
            }
          )
        }
      }
    }

    VSpacer(2.5.unit)

    Row(
      verticalAlignment = Alignment.Bottom
    ) {
      // The lock icon and its spacer appear only when the config carries at least one trust-store
      // certificate.
      if (machineConfig.httpsTrustStore.any()) {
        HttpsTrustStoreContextHelp(machineConfig.httpsTrustStore)
        HSpacer(0.5.unit)
      }
      // The server URL serves as both link target and visible text, so users see exactly where
      // they would connect.
      Link(
        url = machineConfig.tbeServerUrl,
        text = machineConfig.tbeServerUrl,
        external = false
      )
    }

    VSpacer(1.5.unit)

    IdeServicesConnection(
      proxySettingsViewModel = proxySettingsViewModel,
      onTestConnectionAgain = onTestConnectionAgain,
      onConfigureProxy = onConfigureProxy
    )
  }
}

/**
 * Lock icon that toggles a tooltip listing every given certificate. Each certificate gets a block
 * with subject, issuer, validity bounds and a SHA-256 fingerprint of its DER encoding.
 */
@Composable
fun HttpsTrustStoreContextHelp(certificates: List<X509Certificate>) {
  val i18n = localI18n.current

  // Plain remember, not rememberSaveable, so the tooltip starts closed whenever this composable
  // re-enters composition.
  var expanded by remember { mutableStateOf(false) }
  ContextHelp(
    expanded = expanded,
    onOpenRequest = { expanded = true },
    onDismissRequest = { expanded = false },
    tooltip = {
      SpacedColumn(spacing = 1.unit) {
        for (certificate in certificates) {
          Text(
            text = i18n.tr("Certificate info"),
            style = MaterialTheme.typography.h5
          )
          Label(
            text = i18n.tr("Issued to: {{subjectName}}",
              "subjectName" to certificate.subjectX500Principal.name
            ),
          )
          Label(
            text = i18n.tr("Issued by: {{issuerName}}",
              "issuerName" to certificate.issuerX500Principal.name
            )
          )
          // Dates come from Instant.toString, so they are shown in ISO-8601 UTC form rather than
          // in the user's locale.
          Label(
            text = i18n.tr("Valid from: {{date}}",
              "date" to certificate.notBefore.toInstant().toString()
            )
          )
          Label(
            text = i18n.tr("Valid until: {{date}}",
              "date" to certificate.notAfter.toInstant().toString()
            )
          )
          // The hash covers the certificate's full encoded bytes, so the value can be compared
          // against a fingerprint taken from the server's certificate.
          Label(
            text = i18n.tr("SHA256 fingerprint: {{sha256Fingerprint}}",
              "sha256Fingerprint" to fingerprint(certificate.encoded.sha256())
            )
          )
        }
      }
    },
    modifier = Modifier.width(TRAY_WIDGET_WIDTH * 0.9f)
  ) {
    Icon(
      key = GenericImageKeys.lock,
      contentDescription = i18n.tr("Certificate info"),
      size = 2.unit,
      modifier = Modifier
        .pointerHoverIcon(PointerIcon.Hand)
        .clickable { expanded = !expanded },
    )
  }
}

/**
 * Shows the proxy connection status from the proxy settings state, rendering nothing while it is
 * null, not yet checked or valid.
 */
@Composable
fun IdeServicesConnection(
  proxySettingsViewModel: SettingsViewModel.Proxy,
  onTestConnectionAgain: () -> Unit,
  onConfigureProxy: () -> Unit,
) {
  val i18n = localI18n.current

  val proxy by proxySettingsViewModel.state.collectAsState()
  when (val status = proxy?.status) {
    null,
    is SettingsViewState.Proxy.ConnectionStatus.NotChecked,
    is SettingsViewState.Proxy.ConnectionStatus.Valid -> Unit

    is SettingsViewState.Proxy.ConnectionStatus.Connecting -> Loader {
      SecondaryText(
        text = i18n.tr("Checking connection…")
      )
    }

    is SettingsViewState.Proxy.ConnectionStatus.Failure -> Row(
      modifier = Modifier.fillMaxWidth(),
      verticalAlignment = Alignment.Top
    ) {
      // Everything in this block takes the red status colour, while the icon gets its own red
      // tint.
      WithContentColor(CrystalPalette.Statuses.redText) {
        Icon(
          key = GenericImageKeys.error,
          tint = CrystalPalette.Statuses.red.current
        )
        HSpacer(1.unit)
        // FlowRow lets the message and links wrap onto extra lines when the message is long,
        // instead of clipping it.
        FlowRow(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.spacedBy(1.5.unit)
        ) {
          Text(text = status.message.localize(i18n))
          Link(
            text = i18n.tr("Try again"),
            onClick = onTestConnectionAgain
          )
          Link(
            text = i18n.tr("Configure proxy"),
            onClick = onConfigureProxy
          )
        }
      }
    }
  }
}
