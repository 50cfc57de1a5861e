/*
 * Draws the settings cards for account sign-in: one card for the jba-backed account that changes
 * with its state, plus cards for the Google account, an enterprise account and an enterprise
 * company. AccountCard reads the statistics manager, window id and translations from composition
 * locals and hands them down to accountCardContent. accountCardContent stacks one FadeInOut
 * section per account state in a Box, and each section's condition holds for just one state.
 * Clicks go back to SettingsViewModel.Accounts methods, and most of them first log a statistics
 * event tagged with the window id. The troubleshooting card keeps its own local state: a pasted
 * token, the hover styling of a copy link, and a loader flag that is set while the token is
 * submitted.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.platform.ui.images.uiImage
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.OutlinedButton
import androidx.compose.material.TextField
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalClipboardManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalWindowId
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.form.defaultFieldPaddings
import kotlinx.coroutines.launch
import org.jetbrains.crystal.decorations.highlightable
import org.jetbrains.crystal.theme.CrystalPalette
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.Text
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.i18n.gettext.I18n
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.layout.HSpacer
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.ui.components.CopyToClipboard
import com.jetbrains.toolbox.ui.components.CopyToClipboardScope
import com.jetbrains.toolbox.ui.components.Loader
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.hoverable
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.components.layout.Card
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.animations.FadeInOut
import com.jetbrains.toolbox.accounts.AuthLandingAction
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState.GoogleAccount
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState.GoogleAccount.LoggedIn
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState.GoogleAccount.LoggedOut
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState.GoogleAccount.LoggingIn
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Image

/**
 * The sign-in links go in the content slot and the explanatory paragraph in the actionIcons slot.
 * Start and end paddings are resolved against the current layout direction, so in a right-to-left
 * layout they follow the reading direction.
 */
@Composable
private fun AnonymousCard(signupUrl: String, onLogInClick: () -> Unit, onCreateAccountClick: () -> Unit) {
  val layoutDirection = LocalLayoutDirection.current
  val i18n = LocalI18n.current
  // Keep the default horizontal paddings, drop the vertical ones
  Field(paddings = PaddingValues(defaultFieldPaddings.calculateStartPadding(layoutDirection), getUnit(0),
                                 defaultFieldPaddings.calculateEndPadding(layoutDirection), getUnit(0)), content = {
    anonymousCardContent(i18n, onLogInClick, signupUrl, onCreateAccountClick)
  }, actionIcons = {
    Text(i18n.tr("You are currently using Toolbox Apps as an anonymous user. If you want to use remote development, you can use an existing JetBrains Account, sign " +
                   "up for a new one on the website or connect your existing SSH Server.")

    )
  })
}

@Composable
private fun AuthenticatingCard(modifier: Modifier = Modifier, onTroubleshootRequest: () -> Unit, onLoginCancel: () -> Unit) {
  val layoutDirection = LocalLayoutDirection.current
  val i18n = LocalI18n.current
  // The caller's modifier is extended with highlightable keyed by FormFields.TroubleshootLogin,
  // and it uses the same horizontal-only paddings as AnonymousCard.
  Field(modifier.highlightable(FormFields.TroubleshootLogin),
        PaddingValues(defaultFieldPaddings.calculateStartPadding(layoutDirection), getUnit(0),
                      defaultFieldPaddings.calculateEndPadding(layoutDirection), getUnit(0)), content = {
    authenticatingCardContent(i18n, onTroubleshootRequest, onLoginCancel)
  }, actionIcons = {
    Text(i18n.tr("Toolbox App is waiting for authentication..."))
  })
}

// True when the position lies over the "copyButton" annotation of the text
private fun copyButtonHovered(textLayoutResult: TextLayoutResult?, text: AnnotatedString, position: Offset): Boolean {
  // getOffsetForPosition maps the pointer position to a character index. With the untranslated
  // text, the copyButton annotation covers indices 0 to 9, so a pointer over the "p" of "Copy"
  // gives index 2 and a match.
  val offset = textLayoutResult?.getOffsetForPosition(position)
  // A null layout result, which is the case before the first onTextLayout callback, yields null
  // and so false, so no hover or click is seen until the text is laid out.
  return offset?.let { text.getStringAnnotations(offset, offset).firstOrNull { it.tag == "copyButton" } } != null
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun TroubleshootingCard(onTroubleshootEnd: () -> Unit) {
  val jba = LocalAccountManager.current.jba
  val clipboardManager = LocalClipboardManager.current
  val layoutDirection = LocalLayoutDirection.current
  val i18n = LocalI18n.current
  val localScope = rememberCoroutineScope()
  // Only the typed token is kept with rememberSaveable and survives saved-state restoration. The
  // loader, hover and layout states below are plain remember and start over.
  val textState = rememberSaveable { mutableStateOf(TextFieldValue("")) }
  val loaderState = remember { mutableStateOf(false) }
  // Written by onTextLayout and read by both pointer handlers to hit-test the copy link.
  val textLayoutResult = remember<MutableState<TextLayoutResult?>> { mutableStateOf(null) }
  val actionColor = CrystalPalette.Blues.secondaryAccent.current
  val actionHoverColor = CrystalPalette.Blues.secondaryAccentHover.current
  // The color starts as the accent taken at first composition. After that only Move events change
  // it, switching between the accent and its hover variant.
  val annotatedTextColor = remember { mutableStateOf(actionColor) }
  val iconCursor = remember { mutableStateOf(PointerIcon.Default) }
  // Gates the copy action in the press handler together with the up-or-cancel check.
  val copyButtonEnabledState = remember { mutableStateOf(true) }

  // The string is rebuilt on every recomposition, so a change to annotatedTextColor recolors the
  // link. Two pushes are closed by two pops, which leaves the space and the rest of the sentence
  // unstyled and unannotated.
  val troubleshootText = buildAnnotatedString {
    pushStyle(SpanStyle(annotatedTextColor.value))
    pushStringAnnotation("copyButton", "copyButton")
    append(i18n.tr("Copy link"))
    pop()
    pop()
    append(" ")
    append(i18n.tr("and open it in browser to get authorization token"))
  }

  Field(paddings = PaddingValues(defaultFieldPaddings.calculateStartPadding(layoutDirection), getUnit(0),
                                 defaultFieldPaddings.calculateEndPadding(layoutDirection), getUnit(0)), title = {
    Text(troubleshootText, Modifier.pointerHoverIcon(iconCursor.value).pointerInput(Unit) {
      awaitEachGesture {
        // The down event is consumed only when it lands on the link, so presses elsewhere on the
        // text are left for other handlers.
        val down = awaitFirstDown()
        if (copyButtonHovered(textLayoutResult.value, troubleshootText, down.position)) {
          down.consume()
          // waitForUpOrCancellation returns null when the gesture is cancelled, so the link is
          // copied only on a completed press and release. The clipboard gets whatever
          // initiateLogin(manual = true) returns.
          if (waitForUpOrCancellation() != null && copyButtonEnabledState.value) clipboardManager.setText(AnnotatedString(jba.initiateLogin(manual = true)))
        }
      }

    }.onPointerEvent(PointerEventType.Move) {
      // This guard keeps first() from throwing on an event that carries no pointer changes.
      if (it.changes.isEmpty()) return@onPointerEvent
      // Hover is checked at the first change's position. Both the text color and the cursor switch
      // together, so the link looks and acts clickable only while it is under the pointer.
      val hovered = copyButtonHovered(textLayoutResult.value, troubleshootText, it.changes.first().position)
      annotatedTextColor.value = if (hovered) actionHoverColor else actionColor
      iconCursor.value = if (hovered) PointerIcon.Hand else PointerIcon.Default
    }

      .fillMaxWidth(), onTextLayout = {
      textLayoutResult.value = it
    })
  }, fieldItems = {
    if (loaderState.value) {
      CircularProgressIndicator()
    } else {
      OutlinedButton(onTroubleshootEnd) { Text(i18n.tr("Cancel")) }
    }
  }, actionIcons = {
    TextField(textState.value, { textState.value = it }, Modifier.weight(1f))
    Spacer(Modifier.width(getUnit(3)))
    Button({
      // The coroutine runs in the card's composition scope, so it is cancelled if the card leaves
      // composition.
      localScope.launch {
        loaderState.value = true
        // The finally block always clears the loader. If tryHandleIDEToken throws, the exception
        // leaves the coroutine before onTroubleshootEnd, so the card stays open.
        try {
          jba.tryHandleIDEToken(textState.value.text)
        } finally {
          loaderState.value = false
        }
        onTroubleshootEnd()
      }
    }) { Text(i18n.tr("Sign in")) }
  })
}

// Accessors for the troubleshooting card's delegated local state.
private fun troubleshootingCardColor(colorDelegate: MutableState<Color>): Color = colorDelegate.value

private fun setTroubleshootingCardColor(colorDelegate: MutableState<Color>, color: Color) {
  colorDelegate.value = color
}

private fun troubleshootingCardCursor(cursorDelegate: MutableState<PointerIcon>): PointerIcon = cursorDelegate.value

private fun setTroubleshootingCardCursor(cursorDelegate: MutableState<PointerIcon>, icon: PointerIcon) {
  cursorDelegate.value = icon
}

private fun troubleshootingCardCopyButtonEnabled(copyButtonEnabledStateDelegate: MutableState<Boolean>): Boolean =
  copyButtonEnabledStateDelegate.value

private fun setTroubleshootingCardCopyButtonEnabled(copyButtonEnabledStateDelegate: MutableState<Boolean>, enabled: Boolean) {
  copyButtonEnabledStateDelegate.value = enabled
}

/**
 * Reads the current value of the sign-up URL state.
 */
private fun accountCardSignupUrl(signupUrlDelegate: State<String>): String = signupUrlDelegate.value

@Composable
private fun ColumnScope.anonymousCardContent(
  i18n: I18n,
  onLogInClick: () -> Unit,
  signupUrl: String,
  onCreateAccountClick: () -> Unit,
) {
  Row(
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top,
  ) {
    // The login link only runs its callback. In SignupSection that callback logs a LOGIN event and
    // then calls model.login().
    Link(i18n.tr("Log in"), onClick = onLogInClick)
    HSpacer(getUnit(2.5))
    // This link carries both a URL and a callback. The callback passed by SignupSection only logs
    // a REGISTER event, so the page is opened through the url.
    Link(
      text = i18n.tr("Create an account"),
      url = signupUrl,
      onClick = onCreateAccountClick,
    )
  }
}

@Composable
private fun RowScope.anonymousCardNotLoggedIn(i18n: I18n) {
  // The minimum height of 3 units keeps the row's height fixed for the single line of text.
  Row(
    modifier = Modifier.heightIn(min = getUnit(3)),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(text = i18n.tr("You are not logged in to JetBrains Account"))
  }
}

@Composable
private fun ColumnScope.authenticatingCardContent(
  i18n: I18n,
  onTroubleshootRequest: () -> Unit,
  onLoginCancel: () -> Unit,
) {
  Row(
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top
  ) {
    // AuthenticatingSection wires this link to log a TROUBLESHOOT event and call
    // model.startTroubleshooting().
    Link(i18n.tr("Troubleshoot…"), onClick = onTroubleshootRequest)
    HSpacer(getUnit(2.5))
    Link(i18n.tr("Cancel"), onClick = onLoginCancel)
  }
}

@Composable
private fun AuthenticatingCardLoader(i18n: I18n) {
  // The 3-unit minimum height keeps the loader row as tall as the other single-line rows.
  Row(
    modifier = Modifier
      .heightIn(min = 3.unit),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically
  ) {
    Loader(
      content = {
        Text(
          text = i18n.tr("Waiting for login in the default browser…")
        )
      }
    )
  }
}

@Composable
private fun accountLogoutButton(
  i18n: I18n,
  statisticsManager: StatisticsManager,
  windowId: String,
  model: SettingsViewModel.Accounts,
  scope: RowScope,
) {
  // The LOGOUT event is logged before model.logout(), so it is recorded even if the logout call
  // fails.
  Button(i18n.tr("Log out")) {
    statisticsManager.logger.log(Fus.Counters.UI.jetBrainsAccount, FusEnums.UIAction.LOGOUT,
        FusEnums.UIGenerator.MOUSE, windowId)
    model.logout()
  }
}

@Composable
private fun loggedInAccountCard(
  state: SettingsViewState.JetBrainsAccount,
  cardModifier: Modifier,
  i18n: I18n,
  statisticsManager: StatisticsManager,
  windowId: String,
  model: SettingsViewModel.Accounts,
  scope: AnimatedVisibilityScope,
) {
  // The card is only drawn for a logged-in account
  if (state !is SettingsViewState.JetBrainsAccount.LoggedIn) {
    return
  }
  val layoutDirection: LayoutDirection = LocalLayoutDirection.current
  // The avatar lambda receives a Dp size from Card and forwards it to AccountAvatar. The action
  // lambda draws the logout button.
  Card(
    { AccountNameText(state) },
    { AccountEmailsText(state) },
    cardModifier,
    // Horizontal field paddings only, no vertical padding
    PaddingValues(start = defaultFieldPaddings.calculateStartPadding(layoutDirection), top = 0.unit,
        end = defaultFieldPaddings.calculateEndPadding(layoutDirection), bottom = 0.unit),
    { AccountAvatar(state, it) },
    { accountLogoutButton(i18n, statisticsManager, windowId, model, this) },
  )
}

@Composable
private fun accountCardContent(
  state: SettingsViewState.JetBrainsAccount,
  statisticsManager: StatisticsManager,
  windowId: String,
  model: SettingsViewModel.Accounts,
  cardModifier: Modifier,
  i18n: I18n,
) {
  // All four sections sit in one Box at the same place, and each FadeInOut condition matches a
  // different subtype of state.
  Box(modifier = Modifier.fillMaxWidth()) {
    // In the logging-in state, the authenticating card offers Troubleshoot and Cancel links.
    FadeInOut(state is SettingsViewState.JetBrainsAccount.LoggingIn) {
      AuthenticatingSection(statisticsManager, windowId, model)
    }
    // In the logged-out state, the anonymous card offers links to log in or create an account.
    FadeInOut(state is SettingsViewState.JetBrainsAccount.LoggedOut) {
      SignupSection(model, statisticsManager, windowId)
    }
    FadeInOut(state is SettingsViewState.JetBrainsAccount.LoggedIn) {
      // The lambda's AnimatedVisibilityScope is passed on as scope. The early return inside still
      // guards the casts.
      loggedInAccountCard(state, cardModifier, i18n, statisticsManager, windowId, model, this)
    }
    FadeInOut(state is SettingsViewState.JetBrainsAccount.Troubleshooting) {
      AccountCardTroubleshooting(model)
    }
  }
}

@Composable
fun AccountCard(
    state: SettingsViewState.JetBrainsAccount,
    model: SettingsViewModel.Accounts,
    cardModifier: Modifier = Modifier,
) {
    // The window's name becomes the window id attached to every statistics event logged from these
    // cards.
    val windowId: String = LocalWindowId.current.name
    accountCardContent(state, LocalStatisticsManager.current, windowId, model, cardModifier, LocalI18n.current)
}

@Composable
fun GoogleAccountCard(
    state: SettingsViewState.GoogleAccount,
    model: SettingsViewModel.Accounts,
) {
    val i18n = LocalI18n.current
    // Only name, description and action are filled, so this card gets no icon and the default
    // modifier.
    Card(
        name = { googleAccountName(state, this) },
        description = { googleAccountEmail(state, this) },
        action = { googleAccountActions(state, i18n, model) },
    )
}

@Composable
private fun googleAccountName(
  state: SettingsViewState.GoogleAccount,
  scope: RowScope,
) {
  // The when covers all three GoogleAccount states. LoggedIn is matched by type because it carries
  // fullName and email, while the other two are matched as single values.
  when (state) {
    is SettingsViewState.GoogleAccount.LoggedIn -> {
      Text(state.fullName)
    }
    SettingsViewState.GoogleAccount.LoggingIn -> {
      Text("Logging in\u2026")
    }
    SettingsViewState.GoogleAccount.LoggedOut -> {
      SecondaryText("Acme-team only integration with Google account")
    }
  }
}

@Composable
private fun googleAccountEmail(
  state: SettingsViewState.GoogleAccount,
  scope: RowScope,
) {
  (state as? SettingsViewState.GoogleAccount.LoggedIn)?.email?.let {
    SecondaryText(it, Modifier.padding(bottom = 1.unit))
  }
}

@Composable
private fun RowScope.googleAccountActions(state: GoogleAccount, i18n: I18n, model: SettingsViewModel.Accounts) {
  // Each account state gets exactly one button: a session can be logged out, a pending login
  // cancelled, and a new login started with AuthLandingAction.SHOW.
  when(state) {
    is LoggedIn -> Button(i18n.tr("Log out"), onClick = {
      model.googleAccountProvider.logout()
    })
    is LoggingIn -> Button(i18n.tr("Cancel"), onClick = {
      model.googleAccountProvider.cancelLogin()
    })
    is LoggedOut -> Button(i18n.tr("Log in"), onClick = {
      model.googleAccountProvider.initiateLogin(AuthLandingAction.SHOW)
    })
  }
}

@Composable
private fun RowScope.enterpriseAccountName(fullName: String) {
  Text(fullName)
}

@Composable
fun EnterpriseAccountCard(
    state: SettingsViewState.Enterprise,
    onLeaveClick: () -> Unit
) {
    val i18n = LocalI18n.current
    // With no account, the function returns before drawing anything, so no card appears.
    val account = state.account ?: return
    val fullName = account.fullName
    Card(
        name = { Text(text = fullName) },
        description = {
            Column {
                account.email?.let { email ->
                    SecondaryText(
                        text = email,
                        modifier = Modifier.padding(bottom = 1.unit)
                    )
                }

                Row {
                    // The spacer sits inside the logo branch, so the company link starts flush
                    // left when there is no logo.
                    state.companyLogo?.let { logo ->
                        Image(
                            image = logo.uiImage,
                            contentDescription = "Company logo",
                            modifier = Modifier.height(2.unit)
                        )

                        HSpacer(1.unit)
                    }

                    Link(
                        text = state.companyName,
                        url = state.tbeServerUrl
                    )
                }
            }
        },
        // The card passes the icon size it lays the avatar out with.
        icon = {
            Avatar(fullName, size = it)
        },
        action = {
            if (state.showLeaveButton) {
                Button(
                    text = i18n.tr("Leave…"),
                    onClick = onLeaveClick
                )
            }
        }
    )
}

@Composable
fun EnterpriseCompanyCard(
    state: SettingsViewState.Enterprise,
    onLeaveClick: () -> Unit
) {
    val i18n = LocalI18n.current
    // The server URL is used as both the link text and its target.
    Card(
        name = { Text(text = state.companyName) },
        description = {
            Link(
                text = state.tbeServerUrl,
                url = state.tbeServerUrl
            )
        },
        icon = { size ->
            state.companyLogo?.let { alt ->
                Image(
                    image = alt.uiImage,
                    modifier = Modifier.size(size)
                )
            }
        },
        action = {
            if (state.showLeaveButton) {
                Button(
                    text = i18n.tr("Leave…"),
                    onClick = onLeaveClick
                )
            }
        }
    )
}

@Composable
private fun AccountCardTroubleshooting(model: SettingsViewModel.Accounts) {
  // Both the Cancel button and the finished sign-in in TroubleshootingCard end in
  // model.endTroubleshooting.
  TroubleshootingCard(onTroubleshootEnd = model::endTroubleshooting)
}

@Composable
private fun AnimatedVisibilityScope.AuthenticatingSection(
  statisticsManager: StatisticsManager,
  windowId: String,
  model: SettingsViewModel.Accounts
) {
  val onTroubleshootRequest = {
    statisticsManager.logger.log(
      Fus.Counters.UI.jetBrainsAccount,
      FusEnums.UIAction.TROUBLESHOOT,
      FusEnums.UIGenerator.MOUSE,
      windowId
    )
    model.startTroubleshooting()
  }
  // Cancelling passes the model method straight through, so unlike troubleshooting it logs no
  // statistics event.
  val onLoginCancel = model::cancelLogin
  AuthenticatingCard(
    onTroubleshootRequest = onTroubleshootRequest,
    onLoginCancel = onLoginCancel
  )
}

@Composable
private fun AnimatedVisibilityScope.SignupSection(
  model: SettingsViewModel.Accounts,
  statisticsManager: StatisticsManager,
  windowId: String
) {
  // collectAsState with no initial value requires a StateFlow. The section recomposes with each
  // new URL value.
  val state = model.jbaSignUpUrl.collectAsState()
  val onLogInClick = {
    statisticsManager.logger.log(
      Fus.Counters.UI.jetBrainsAccount,
      FusEnums.UIAction.LOGIN,
      FusEnums.UIGenerator.MOUSE,
      windowId
    )
    model.login()
  }
  // This callback only logs REGISTER; the link's url parameter is what opens the sign-up page.
  val onCreateAccountClick = {
    statisticsManager.logger.log(
      Fus.Counters.UI.jetBrainsAccount,
      FusEnums.UIAction.REGISTER,
      FusEnums.UIGenerator.MOUSE,
      windowId
    )
  }
  AnonymousCard(
    signupUrl = state.value,
    onLogInClick = onLogInClick,
    onCreateAccountClick = onCreateAccountClick
  )
}

@Composable
private fun RowScope.AccountNameText(state: SettingsViewState.JetBrainsAccount){
  // The cast throws for any state other than LoggedIn, so this composable is called only from
  // loggedInAccountCard after its type check.
  Text(text = (state as SettingsViewState.JetBrainsAccount.LoggedIn).fullName)
}

@Composable
private fun RowScope.AccountEmailsText(state: SettingsViewState.JetBrainsAccount){
  Text(text = (state as SettingsViewState.JetBrainsAccount.LoggedIn).allEmails)
}

@Composable
private fun AccountAvatar(
  state: SettingsViewState.JetBrainsAccount,
  avatarSize: Dp
) {
  // The avatar shows fullName and takes its seed from the account email, so the same email
  // produces the same seed.
  Avatar(
    name = (state as SettingsViewState.JetBrainsAccount.LoggedIn).fullName,
    seed = state.email,
    size = avatarSize
  )
}
