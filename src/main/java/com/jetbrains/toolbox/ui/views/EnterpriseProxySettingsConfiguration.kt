/*
 * Shows a full-screen proxy configuration step: the shared proxy settings form fills the space
 * above a Continue button that calls proceed on the view model. The button row watches the view
 * model's connection status. While that status is Connecting, it disables Continue and fades in a
 * connecting loader. The navigate-back hotkey calls close on the same view model.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.navigateBack
import com.jetbrains.toolbox.viewmodel.enterprise.EnterpriseProxySettingsConfigurationViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.ProxyConnectionStatus
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.hotkeys.HotkeyEffect
import com.jetbrains.toolbox.ui.components.Loader
import org.jetbrains.crystal.animations.FastFadeInOut
import com.jetbrains.app.desktop.compose.unit
import org.jetbrains.crystal.layout.ScrollableColumn
import com.jetbrains.toolbox.ui.views.settings.components.ProxySettings

@Composable
internal fun EnterpriseProxySettingsConfiguration(viewModel: EnterpriseProxySettingsConfigurationViewModel) {
  val i18n = LocalI18n.current
  // Keyed on viewModel, so the handler lambda stays the same across recompositions and is rebuilt
  // only when the view model changes.
  HotkeyEffect(navigateBack, remember(viewModel) { { viewModel.close() } })

  Column(Modifier
    .fillMaxSize()
    .padding(60.dp)
  ) {
    // weight(1f) gives the settings box all height left after the spacer and button row, so the
    // row stays at the bottom.
    Box(
      modifier = Modifier
        .fillMaxSize()
        .weight(1f)
    ) {
      EnterpriseProxySettings(viewModel)
    }
    Spacer(Modifier.height(2.unit))
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      // Collecting as state recomposes only this row when the connection status changes.
      val connectionStatus by viewModel.proxyConnectionStatus.collectAsState()
      val isConnecting = connectionStatus is ProxyConnectionStatus.Connecting
      Button(
        i18n.tr("Continue"),
        enabled = !isConnecting,
        primary = true,
        onClick = remember(viewModel) { { viewModel.proceed() } }
      )
      // The loader follows the same flag that disables Continue, so both change together.
      FastFadeInOut(isConnecting) {
        ProxyConnectingLoader(Modifier.padding(horizontal = 8.dp))
      }
    }
  }
}

@Composable
internal fun EnterpriseProxySettings(viewModel: SettingsViewModel.Proxy) {
  val i18n = LocalI18n.current
  BoxWithConstraints(Modifier.fillMaxSize()) {
    // The form switches to compact below 500dp of available height, for example at 480dp, but not
    // at 500dp or more.
    val compactView = maxHeight < 500.dp
    ScrollableColumn(
      modifier = Modifier.fillMaxSize(),
      padding = PaddingValues(0.dp),
    ) {
      ProxySettings(viewModel, compactView = compactView)
    }
  }
}

@Composable
internal fun ProxyConnectingLoader(modifier: Modifier = Modifier) {
  val i18n = LocalI18n.current
  Loader(modifier) {
    Text(i18n.tr("Connecting…"))
  }
}
