/*
 * Renders a connection failure as an error panel whose layout depends on the throwable's type.
 * ThrowableMessageContent sends composite and single environment errors to a list view and any
 * other throwable to a plain message view. Both views offer a Reconnect link that calls
 * restartAction, and show GatewayTroubleshooting only when a view model is supplied. In the list
 * view, a description action that succeeds leaves the more-info screen if it is current, then
 * restarts.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier

import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.gateway.error.ConnectionError
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.components.ErrorMessage
import com.jetbrains.toolbox.ui.components.MessageTextAndActions
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.views.GatewayTroubleshooting
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel

import org.jetbrains.crystal.Link
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.VerticalScrollableLayout

@Composable
fun ThrowableMessageContent(
  t: Throwable,
  modifier: Modifier = Modifier,
  environmentViewModel: DevEnvironmentViewModel?,
  restartAction: () -> Unit,
) {
  when (t) {
    is ConnectionError.CompositeError -> EnvironmentErrorComponent(
      environmentViewModel,
      t.errors,
      modifier,
      restartAction
    )

    is EnvironmentError -> EnvironmentErrorComponent(
      environmentViewModel,
      listOf(t),
      modifier,
      restartAction
    )

    else -> DefaultThrowableComponent(t, modifier, environmentViewModel, restartAction)
  }
}

@Composable
private fun DefaultThrowableComponent(
  t: Throwable,
  modifier: Modifier = Modifier,
  environmentViewModel: DevEnvironmentViewModel?,
  restartAction: () -> Unit,
) {

  val osIntegrationManager = LocalOsIntegration.current

  ErrorMessage(modifier) {
    Column {
      // For example, an IllegalStateException with message "boom" shows "IllegalStateException:
      // boom".
      val message = t::class.java.simpleName + ": " + t.message
      MessageTextAndActions(message) {

        Link(
          text = LocalI18n.current.tr("Reconnect"),
          onClick = restartAction
        )
      }


      if (environmentViewModel != null) {
        GatewayTroubleshooting(
          osIntegrationManager = osIntegrationManager,
          environmentViewModel = environmentViewModel
        )
      }
    }
  }
}

@Composable
private fun EnvironmentErrorComponent(
  environmentViewModel: DevEnvironmentViewModel?,
  errors: List<EnvironmentError>,
  modifier: Modifier = Modifier,
  restartAction: () -> Unit,
) = ErrorMessage(modifier) {
  val i18n = LocalI18n.current
  // The header uses an error's own localized text only when there is exactly one error and that
  // text is non-null. Otherwise it uses the plural form, so three errors show "3 errors occurred
  // during the connection".
  val headerText = errors.singleOrNull()?.localized?.let { localize(it, i18n) }
    ?: i18n.trn(
      "A connection error occurred",
      "{{count}} errors occurred during the connection",
      errors.size,
      "count" to errors.size.toString()
    )

  // Troubleshooting is appended at the end only when at least one error has no description to act
  // on.
  val atLeastOneMissingDescription = errors.any { it.description == null }

  val navigator = LocalNavigator.current
  // Collecting as state lets the action callback read the latest screen rather than a value
  // captured at composition.
  val currentScreen by navigator.current.collectAsState()

  VerticalScrollableLayout(Modifier.fillMaxWidth()) {
    SpacedColumn(1.5.unit) {

      MessageTextAndActions(headerText) {
        Link(
          text = i18n.tr("Reconnect"),
          onClick = restartAction
        )
      }

      // A single error without a description is dropped, because the header already shows its
      // text. With several errors, each gets a divider and its text even without a description.
      errors
        .filterNot { it.description == null && errors.size == 1 }
        .forEach { error ->

          Divider()
          SpacedColumn(0.75.unit) {

            // In the case of a single error, the error message will be already printed by the ErrorMessage
            if (errors.size != 1) {
              Text(
                localize(error.localized, i18n)
              )
            }

            error.description?.let { description ->
              DescriptionList(description, onActionExecute = { action ->
                val succeeded = action.action()
                if (succeeded) {
                  // The screen is read when the action completes, not when it was composed
                  if (currentScreen is Screen.GatewayErrorMoreInfo) {
                    navigator.back()
                  }
                  // The restart runs only after any back navigation, so it starts from the
                  // previous screen.
                  restartAction()
                }

                succeeded
              })
            }
          }
        }

      if (atLeastOneMissingDescription) {
        val osIntegrationManager = LocalOsIntegration.current

        if (environmentViewModel != null) {
          GatewayTroubleshooting(
            osIntegrationManager = osIntegrationManager,
            environmentViewModel = environmentViewModel
          )
        }
      }
    }
  }
}
