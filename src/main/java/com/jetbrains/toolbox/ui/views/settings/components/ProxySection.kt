/*
 * Renders the proxy settings form: a radio group of proxy types, then the fields for the selected
 * type, optional username and password, and a connection error row. Data flows down from a
 * SettingsViewState.Proxy snapshot, and user edits flow up through SettingsViewModel.Proxy
 * callbacks. Each text field keeps its own TextFieldValue, seeded from the state when first
 * composed, and passes only text changes to the view model. There are two public entry points: a
 * collapsible section that receives the state and a scroll hook, and a standalone form that
 * collects the view model's state flow itself.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.defaultFieldPaddings
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.RadioButtonGroup
import org.jetbrains.crystal.RadioItem
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Wraps the form in a collapsible section titled Proxy. The caller controls expansion through
 * expanded and onHeaderClick, and the state snapshot is passed in rather than collected here.
 */
@Composable
fun ProxySection(
    state: SettingsViewState.Proxy,
    model: SettingsViewModel.Proxy,
    modifier: Modifier = Modifier,
    onHeaderClick: () -> Unit = {},
    expanded: Boolean = false,
) {
    val i18n = LocalI18n.current

    CollapsibleSection(
        titleContent = { Text(i18n.tr("Proxy")) },
        accessibleContent = i18n.tr("Proxy"),
        modifier = modifier,
        expanded = expanded,
        onHeaderClick = onHeaderClick
    ) {
        // The trailing lambda fills the private overload's bringContentIntoView parameter, so
        // panes that fade in can ask the section to bring them into view.
        ProxySettings(
            state,
            model
        ) { bringContentIntoView() }
    }
}

@Composable
fun ProxySettings(
    viewModel: SettingsViewModel.Proxy,
    paddings: PaddingValues = defaultFieldPaddings,
    compactView: Boolean = false
) {
    // Nothing is rendered while the collected state is null. This overload passes no
    // bringContentIntoView, so fade-ins here never trigger scrolling.
    val state by viewModel.state.collectAsState()
    state?.let {
        ProxySettings(it, viewModel, paddings, compactView)
    }
}

@Composable
private fun ProxySettings(
    state: SettingsViewState.Proxy,
    viewModel: SettingsViewModel.Proxy,
    paddings: PaddingValues = defaultFieldPaddings,
    compactView: Boolean = false,
    bringContentIntoView: (() -> Unit)? = null,
) {
    val i18n = LocalI18n.current
    // Start and end padding are resolved against the current layout direction, so they swap sides
    // in right-to-left layouts.
    Column(
        modifier = Modifier.Companion.padding(
            start = paddings.calculateStartPadding(LocalLayoutDirection.current),
            top = paddings.calculateTopPadding(),
            end = paddings.calculateEndPadding(LocalLayoutDirection.current),
            bottom = paddings.calculateBottomPadding()
        )
    ) {
        // Each available type becomes a radio item, disabled together when state.enabled is false.
        // Only System, and only when systemProxySettingsAvailable is true, gets a Configure… link
        // beside its label.
        val items = state.availableTypes.map { type ->
            RadioItem(
                type,
                content = {
                    if (type == SettingsViewState.Proxy.Type.System && state.systemProxySettingsAvailable) {
                        Row(
                            verticalAlignment = Alignment.Companion.Top,
                            horizontalArrangement = Arrangement.Start

                        ) {
                            Text(type.localize(i18n))
                            HSpacer(12.dp)
                            Link(
                                text = i18n.tr("Configure…"),
                                onClick = remember(viewModel) { viewModel::openSystemProxySettings }
                            )
                        }
                    } else {
                        Text(type.localize(i18n))
                    }
                },
                enabled = state.enabled,
            )
        }
        // Selection is driven only by state.type. Clicking an item calls onProxyTypeChange, and
        // the radio group changes only after the view model publishes a new state. compactView
        // drops the 14.dp gap below the group.
        RadioButtonGroup(
            items = items,
            selectedValue = state.type,
            onCheckedChange = remember(viewModel) { viewModel::onProxyTypeChange },
            modifier = Modifier.Companion.padding(bottom = if (compactView) 0.dp else 14.dp),
        )

        // Configuration URL

        Box(
            modifier = Modifier.Companion.animateContentSize(fastTween()),
            contentAlignment = Alignment.Companion.TopStart,
        ) {
            // The Automatic pane and the HTTP/SOCKS pane share one TopStart box whose size
            // animates, so they overlap while one fades out and the other fades in. The
            // onAnimationStart callback scrolls only when the pane is appearing and a
            // bringContentIntoView hook exists.
            FastFadeInOut(
                visible = state.type == SettingsViewState.Proxy.Type.Automatic,
                onAnimationStart = remember(
                    bringContentIntoView
                ) {
                    { isContentVisible: Boolean ->
                        if (isContentVisible && bringContentIntoView != null) {
                            bringContentIntoView()
                        }
                    }
                }) {
                // The remember has no key, so the field is seeded from state.configurationUrl when
                // first composed, and later changes to that value do not replace what is shown.
                var configurationUrlField by remember {
                    mutableStateOf(
                        TextFieldValue(
                            state.configurationUrl
                        )
                    )
                }
                // Cursor moves and selection changes arrive with unchanged text. They only update
                // the local field, and the view model is called only when the text differs.
                val onConfigurationUrlChange = remember(viewModel) {
                    { newValue: TextFieldValue ->
                        if (newValue.text != configurationUrlField.text)
                            viewModel.onConfigurationUrlChange(newValue.text)
                        configurationUrlField = newValue
                    }
                }

                Input(
                    value = configurationUrlField,
                    onValueChange = onConfigurationUrlChange,
                    label = i18n.tr("Configuration URL"),
                    enabled = state.enabled
                )
            }

            // Address and port fields

            FastFadeInOut(
                visible = state.type == SettingsViewState.Proxy.Type.HTTP || state.type == SettingsViewState.Proxy.Type.SOCKS,
                onAnimationStart = remember(bringContentIntoView) {
                    { isContentVisible: Boolean ->
                        if (isContentVisible && bringContentIntoView != null) {
                            bringContentIntoView()
                        }
                    }
                }
            ) {
                // The address and port fields plus the gap add up to TextFieldDefaults.MinWidth.
                // With Material's 280.dp, address is 210.dp and port is 280 - 210 - 12 = 58.dp.
                val minWidth = TextFieldDefaults.MinWidth
                val addressWidth = minWidth * 3 / 4
                val gapWidth = 12.dp
                val portWidth = minWidth - addressWidth - gapWidth

                // spacedBy(gapWidth) puts exactly the 12.dp gap that was subtracted when computing
                // portWidth.
                Row(
                    verticalAlignment = Alignment.Companion.Top,
                    horizontalArrangement = Arrangement.spacedBy(gapWidth)
                ) {

                    // Seeded once from state.host, like the configuration URL field. The view
                    // model hears only about text changes.
                    var hostField by remember { mutableStateOf(TextFieldValue(state.host)) }
                    val onHostChange = remember(viewModel) {
                        { newValue: TextFieldValue ->
                            if (newValue.text != hostField.text)
                                viewModel.onHostChange(newValue.text)
                            hostField = newValue
                        }
                    }
                    Input(
                        value = hostField,
                        onValueChange = onHostChange,
                        modifier = Modifier.Companion.width(addressWidth),
                        label = i18n.tr("Address"),
                        enabled = state.enabled,
                    )

                    // The port is kept and forwarded as raw text, so this composable does no
                    // numeric parsing or range check.
                    var portField by remember { mutableStateOf(TextFieldValue(state.port)) }
                    val onPortChange = remember(viewModel) {
                        { newValue: TextFieldValue ->
                            if (newValue.text != portField.text)
                                viewModel.onPortChange(newValue.text)
                            portField = newValue
                        }
                    }
                    Input(
                        value = portField,
                        onValueChange = onPortChange,
                        modifier = Modifier.Companion.width(portWidth),
                        label = i18n.tr("Port"),
                        enabled = state.enabled,
                    )
                }
            }
        }

        // The credentials block exists only when the state carries a non-null username. It then
        // fades in for every proxy type except Disabled.
        state.username?.let { username ->

            FadeInOut(
                visible = (state.type != SettingsViewState.Proxy.Type.Disabled),
            ) {
                // Seeded from the username captured when first composed, so later username changes
                // in the state do not reset the field.
                var userNameField by remember { mutableStateOf(TextFieldValue(username)) }
                // While null the secret value is not shown
                var passwordField by remember { mutableStateOf<TextFieldValue?>(null) }

                val onUsernameChange = remember(viewModel) {
                    { newUserName: TextFieldValue ->
                        if (newUserName.text != userNameField.text)
                            viewModel.onUsernameChange(newUserName.text)
                        userNameField = newUserName
                    }
                }

                // While passwordField is still null, its text is null and never equals the typed
                // string, so the first edit always reaches onPasswordChange.
                val onPasswordChange = remember(viewModel) {
                    { newPassword: TextFieldValue ->
                        if (newPassword.text != passwordField?.text)
                            viewModel.onPasswordChange(newPassword.text)
                        passwordField = newPassword
                    }
                }

                // A null passwordField is shown as an empty value with isValueLoaded false, which
                // keeps "not loaded yet" distinct from an empty stored password.
                KeyWithSecretValue(
                    null,
                    null,
                    keyLabel = i18n.tr("Username"),
                    valueLabel = i18n.tr("Password"),
                    key = userNameField,
                    value = passwordField ?: TextFieldValue(""),
                    isValueLoaded = passwordField != null,
                    enabled = state.enabled,
                    onKeyInput = onUsernameChange,
                    onValueInput = onPasswordChange,
                    paddingValues = PaddingValues()
                )

                // The effect reruns whenever state.password changes. It replaces the field only
                // when the text actually differs, so a password echoed back after typing leaves
                // the cursor alone. A null password leaves the field as it is.
                val password = state.password
                // Sync the field with the stored password whenever it changes
                LaunchedEffect(password) {
                    state.password?.let { if (it != passwordField?.text) passwordField = TextFieldValue(it) }
                }
            }
        }

        // A message exists only for a Failure status. Any other status gives null, and that hides
        // the error row.
        val connectivityError =
            (state.status as? SettingsViewState.Proxy.ConnectionStatus.Failure)?.message
        FadeInOut(
            visible = connectivityError != null,
        ) {
            Row(
                modifier = Modifier.Companion.padding(top = 22.dp),
                verticalAlignment = Alignment.Companion.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                Icon(
                    key = GenericImageKeys.error,
                    size = getUnit(2),
                    tint = CrystalPalette.Statuses.red.current
                )
                HSpacer(6.dp)
                // The empty-string fallback is needed because connectivityError is nullable even
                // though the row is only visible when it is non-null.
                Text(
                    text = connectivityError?.localize(i18n) ?: "",
                    color = CrystalPalette.Statuses.redText.current,
                )
            }
        }
    }
}
