/*
 * Shows a dialog where the user enters a Space server address, and signs them in through
 * signInToSpace when the primary action fires. The remembered state for the typed address, the
 * error flag, the started flag and the error message is passed into that call. The content reads
 * the same state to fade between a "Verifying…" note, an error message and the instructions. The
 * dialog closes itself through onCancel once a login the user started has been seen in the account
 * auth state and then cleared.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.accounts.getSpace as getAccountSpace
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.getSpace
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalServiceManager
import kotlinx.coroutines.launch
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.animations.FastFadeInOut
import com.jetbrains.app.desktop.compose.unit

/**
 * onSignIn and onSignUp receive the UI event source for usage events; onCancel serves both the
 * Cancel button and the automatic close after a login ends.
 */
@Composable
fun SignInToSpaceDialog(
  onSignIn: (eventSource: FusEnums.UIGenerator) -> Unit,
  onSignUp: (eventSource: FusEnums.UIGenerator) -> Unit,
  onCancel: () -> Unit,
) {
  val serviceManager = LocalServiceManager.current
  val uriHandler = LocalUriHandler.current
  val i18n = LocalI18n.current
  // Holds the full text field value, not just a string, so the cursor and selection survive
  // recomposition.
  val signInState: MutableState<TextFieldValue> = remember { mutableStateOf(TextFieldValue("")) }
  val authError: MutableState<Boolean> = remember { mutableStateOf(false) }
  val userStartedSignIn = remember { mutableStateOf(false) }
  // A null message means no error; while it is set, the input is marked as an error and the
  // message panel replaces the instructions.
  val errorMessage = remember { mutableStateOf<String?>(null) }
  // Collected as state, so the dialog recomposes and the next sign-in call gets the current list
  // whenever the Space service instances change.
  val knownSpaceAccounts by serviceManager.getSpace().serviceInstances.collectAsState()
  val coroutineScope = rememberCoroutineScope()

  Dialog(
    windowTitle = i18n.tr("Sign in…"),
    onPrimary = { signInEvent: EventGenerator ->
      coroutineScope.launch {
        // Each press launches its own coroutine in a scope tied to this dialog's composition, and
        // the button is disabled while authError is true.
        signInToSpace(
          i18n,
          knownSpaceAccounts,
          serviceManager,
          onSignIn,
          signInEvent,
          authError,
          errorMessage,
          signInState,
          userStartedSignIn,
        )
      }
    },
    primaryActionButtonEnabled = !authError.value,
    cancelText = i18n.tr("Cancel"),
    onCancel = { onCancel() }, descriptionContent = {
      TaggedText(
        text = i18n.tr("Don't have an account? [url]https://jb.gg/toolbox-app-space-signup|Sign up[/url]"),
        onTagClick = {
          uriHandler.openUri(it)
          onSignUp(FusEnums.UIGenerator.MOUSE)
        }
      )
    },
    composableContent = {
      val focusRequester = remember { FocusRequester() }

      val loggedAccounts by LocalAccountManager.current.getAccountSpace().authState.collectAsState()
      // A non-null auth state is a login in progress. The dialog closes once the login that the
      // user started has been seen running and has ended, not while it has yet to begin.
      var loginSeen by remember { mutableStateOf(false) }
      if (loggedAccounts != null && userStartedSignIn.value) loginSeen = true
      if (loggedAccounts == null && loginSeen) {
        // Runs during composition, so it repeats on every recomposition in which the auth state is
        // still null after a login was seen.
        onCancel()
      }

      Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        // The three panels share one box and overlap while fading; the first and third depend on
        // authError in opposite ways.
        Box(contentAlignment = Alignment.TopStart) {
          FastFadeInOut(authError.value) {
            Body(text = i18n.tr("Verifying…"))
          }
          FastFadeInOut(errorMessage.value != null) {
            Column {
              // orEmpty keeps the text non-null while the panel fades out after the message is
              // cleared.
              TaggedText(text = errorMessage.value.orEmpty(), onTagClick = {})
            }
          }
          FastFadeInOut(!authError.value && errorMessage.value == null) {
            Column {
              Body(
                text = i18n.tr("We included a file to sign in when you clicked the [bold]JetBrains Space[/bold] button, and also it should have opened your browser where you can sign in."),
              )
              TaggedText(text = i18n.tr("If this doesn't work for you, please enter your \"JetBrains Space\" server address below. The address will be in the form [code]company.jetbrains.space[/code] or a custom domain you might have."))
            }
          }
        }
        Spacer(Modifier.height(.75.unit))
        // Any edit clears the error message, which removes the error styling and brings the
        // instructions back.
        Input(value = signInState.value,
          placeholder = "company.jetbrains.space",
          isError = errorMessage.value != null,
          modifier = Modifier.focusRequester(focusRequester),
          onInput = {
            errorMessage.value = null
            signInState.value = it
          })
      }
      LaunchedEffect(Unit) {
        // Keyed on Unit, so focus is requested once when the content first enters composition, not
        // on every recomposition.
        focusOnStart(focusRequester)
      }
    })
}
