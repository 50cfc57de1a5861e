/*
 * Turns remote environment and agent states into a ConnectionStatus for display, converts
 * ActionModel entries into menu items, and renders builtin actions as links. getConnectionStatus
 * first decides whether the agent state or the environment state drives the status, then maps the
 * chosen state either one-to-one or into a custom status built from colours, a label and an icon.
 * asMenuItem picks a separator, a toggle item or a plain item from the model's flags.
 * BuiltinAction reads translations and the navigator from composition locals.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.api.remoteDev.states.CustomRemoteEnvironmentState
import com.jetbrains.toolbox.api.remoteDev.states.CustomRemoteEnvironmentStateV2
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateIcons
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.api.ui.BuiltinActions
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.toThemeColor
import com.jetbrains.toolbox.viewmodel.ActionModel
import kotlinx.coroutines.flow.MutableStateFlow
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuSeparator
import org.tinylog.kotlin.Logger

// Agent states that are still shown when the environment state asks for priority display
private val priorityAllowedAgentStates =
  setOf(StandardAgentState.Connecting, StandardAgentState.Connected, StandardAgentState.Error)

/**
 * Returns the agent-based status only when the environment is reachable and priority display does
 * not suppress the agent; otherwise the environment state decides.
 */
fun getConnectionStatus(envState: RemoteEnvironmentState, agentState: AgentState): ConnectionStatus {
  // Example: a reachable environment with isPriorityShow set and an agent in Disconnected gives
  // false, so the environment state is shown. An unreachable environment always gives false,
  // whatever the agent state.
  val showAgentState =
    envState.isReachable &&
      (!envState.isPriorityShow || (agentState in priorityAllowedAgentStates))
  return if (showAgentState) {
    when (agentState) {
      is StandardAgentState -> {
        // Each standard agent state maps to the ConnectionStatus of the same name.
        when (agentState) {
          StandardAgentState.NoAgent -> ConnectionStatus.NoAgent
          StandardAgentState.Disconnected -> ConnectionStatus.Disconnected
          StandardAgentState.Connecting -> ConnectionStatus.Connecting
          StandardAgentState.Connected -> ConnectionStatus.Connected
          StandardAgentState.Error -> ConnectionStatus.Error
        }
      }
    }
  } else {
    when (envState) {
      is CustomRemoteEnvironmentState -> {
        // Custom states carry their own foreground and background colours, converted to theme
        // colours here.
        val color = toThemeColor(envState.color.foregroundColor)
        val bgColor = toThemeColor(envState.color.backgroundColor)
        // The first custom variant passes its label through notr, while the V2 branch below uses
        // its label unchanged.
        val statusName = notr(envState.label)
        // An icon id with no matching EnvironmentStateIcons entry is logged as a warning and falls
        // back to NoIcon instead of failing.
        val icon = EnvironmentStateIcons.entries.find { it.id == envState.iconId } ?: run {
          Logger.warn("Icon with id: ${envState.iconId} not found")
          EnvironmentStateIcons.NoIcon
        }
        val showStopAction = envState.isReachable && agentState == StandardAgentState.Connected
        ConnectionStatus(color, bgColor, statusName, icon, showStopAction)
      }
      is CustomRemoteEnvironmentStateV2 -> {
        val color = toThemeColor(envState.color.foregroundColor)
        val bgColor = toThemeColor(envState.color.backgroundColor)
        val statusName = envState.label
        val icon = EnvironmentStateIcons.entries.find { it.id == envState.iconId } ?: run {
          Logger.warn("Icon with id: ${envState.iconId} not found")
          EnvironmentStateIcons.NoIcon
        }
        val showStopAction = envState.isReachable && agentState == StandardAgentState.Connected
        ConnectionStatus(color, bgColor, statusName, icon, showStopAction)
      }
      is StandardRemoteEnvironmentState -> {
        // Standard environment states map one-to-one onto ConnectionStatus values of the same
        // name.
        when (envState) {
          StandardRemoteEnvironmentState.Active -> ConnectionStatus.Active
          StandardRemoteEnvironmentState.Error -> ConnectionStatus.Error
          StandardRemoteEnvironmentState.Unreachable -> ConnectionStatus.Unreachable
          StandardRemoteEnvironmentState.Hibernated -> ConnectionStatus.Hibernated
          StandardRemoteEnvironmentState.Restarting -> ConnectionStatus.Restarting
          StandardRemoteEnvironmentState.Initializing -> ConnectionStatus.Initializing
          StandardRemoteEnvironmentState.Activating -> ConnectionStatus.Activating
          StandardRemoteEnvironmentState.Unhealthy -> ConnectionStatus.Unhealthy
          StandardRemoteEnvironmentState.Hibernating -> ConnectionStatus.Hibernating
          StandardRemoteEnvironmentState.Deleting -> ConnectionStatus.Deleting
          StandardRemoteEnvironmentState.Deleted -> ConnectionStatus.Deleted
          StandardRemoteEnvironmentState.Failed -> ConnectionStatus.Failed
          StandardRemoteEnvironmentState.FailedToStart -> ConnectionStatus.FailedToStart
          StandardRemoteEnvironmentState.Created -> ConnectionStatus.Created
          StandardRemoteEnvironmentState.Inactive -> ConnectionStatus.Inactive
          StandardRemoteEnvironmentState.PreparingTool -> ConnectionStatus.PreparingTool
        }
      }
    }
  }
}

/**
 * Delimiter is checked first, so a model that is both a delimiter and a toggle becomes a
 * separator. Plain items use onClick, which defaults to running the action.
 */
fun ActionModel.asMenuItem(i18n: I18n, onClick: () -> Unit = { run() }): MenuItem {
  return when {
    delimiter -> MenuSeparator()
    toggle != null -> {
      // The toggle is read again here. If it is null, the error is logged and the item is bound to
      // a new, detached false state.
      val toggleState = toggle ?: run {
        Logger.error("Toggle action doesn't have a toggle state")
        MutableStateFlow(false)
      }
      // A toggle click only flips the state; the onClick parameter and the enabled, read-only and
      // dangerous flags are not applied here.
      MenuItem(testTag = text + "-toggle", onClick = { toggleState.value = !toggleState.value }) {
        // Collecting the flow as Compose state recomposes the item whenever the toggle changes, so
        // the checkmark follows external updates too.
        val currentToggleState by toggleState.collectAsState()
        Text(i18n.tr(text))
        // When the toggle is on, the checkmark is aligned to the end of the full-width row; when
        // it is off, only the text is shown.
        if (currentToggleState) {
          Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
            Icon(
              key = GenericImageKeys.checkmark,
              modifier = Modifier.size(getUnit(2)),
            )
          }
        }
      }
    }
    else -> MenuItem(
      text = i18n.tr(text),
      enabled = enabled && !readOnly,
      unsafe = dangerous,
      tooltip = i18n.tr(text),
      onClick = onClick
    )
  }
}

/**
 * Renders a builtin action as a link; OpenSettings is the only action handled.
 */
@Composable
fun BuiltinAction(action: BuiltinActions) {
  val i18n = LocalI18n.current
  val navigator = LocalNavigator.current
  when (action) {
    // The click lambda is remembered with the navigator as key, so it is rebuilt only when the
    // navigator changes.
    BuiltinActions.OpenSettings -> Link(
      text = i18n.tr("Open settings"),
      onClick = remember(navigator) {
        {
          // Each click navigates to a new Settings screen instance.
          navigator.navigate(Screen.Settings())
        }
      }
    )
  }
}
