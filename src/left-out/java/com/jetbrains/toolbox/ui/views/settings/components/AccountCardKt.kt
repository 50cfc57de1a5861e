/*
 * Draws the account cards of the settings screen: a JetBrains account card, a Google account card,
 * two enterprise cards, and helpers for a troubleshooting token field and copy link. The subtype
 * of SettingsViewState.JetBrainsAccount picks which body AccountCard shows: the logged-in menu,
 * the troubleshooting card, or the login button. Every user action goes out through
 * SettingsViewModel.Accounts callbacks or passed-in lambdas. UI-only state lives in remembered
 * MutableState values that are created in a parent and passed down, so siblings stay in step. The
 * expansion flag made in AccountCard goes through MainSectionComponent and MainSectionMenu to
 * EmailListComponent, and TroubleshootingCard feeds its text, error, loader and layout state to
 * ManualActivationForm through parameters and callbacks.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalWindowId
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.components.layout.Card
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.layout.AccordionSwitch
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.animations.FastFadeInOut
import com.jetbrains.toolbox.ui.widget.components.ActionsList
import org.jetbrains.crystal.Button
import com.jetbrains.toolbox.ui.components.gateway.Divider
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Tag

/**
 * Wraps the account body in an AccordionSwitch whose title is the collected
 * accountSubmitButtonText. The body is chosen by state subtype: LoggedIn gets the menu,
 * Troubleshooting gets the troubleshooting card, and every other subtype goes to
 * AccountLoginButton. That function draws something only for LoggedOut, so any other subtype
 * leaves the body empty.
 */
@Composable
fun AccountCard(
    state: SettingsViewState.JetBrainsAccount,
    model: SettingsViewModel.Accounts,
    cardModifier: Modifier = Modifier,
) {
    // Composition locals are read once here and passed down as plain parameters, because the click
    // lambdas deeper down cannot read composition locals.
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current
    // Only the window id's name is kept; it is passed to the statistics calls made by the copy
    // buttons.
    val windowId: String = LocalWindowId.current.name

    // The accordion cannot be selected while troubleshooting, so the user stays on that card until
    // the state changes.
    AccordionSwitch(
        isSelectable = state !is SettingsViewState.JetBrainsAccount.Troubleshooting,
        title = {
            Text(
                text = model.accountSubmitButtonText.collectAsState().value,
                style = MaterialTheme.typography.h5
            )
        },
        main = {
            when (state) {
                is SettingsViewState.JetBrainsAccount.LoggedIn -> {
                    // Created inside the LoggedIn branch, so the flag survives recompositions but
                    // resets to collapsed once this branch leaves composition, for example after
                    // logging out and in again.
                    val isExpanded = remember { mutableStateOf(false) }
                    // Receives the expansion flag as a MutableState so the toggle row and the
                    // email list below can both read and write the same value.
                    MainSectionComponent(
                        model = model,
                        state = state,
                        isExpanded = isExpanded,
                        i18n = i18n,
                        cardModifier = cardModifier,
                        statisticsManager = statisticsManager,
                        windowId = windowId)
                }
                is SettingsViewState.JetBrainsAccount.Troubleshooting -> {
                    // The Troubleshooting subtype is smart-cast here, giving the card its specific
                    // fields.
                    TroubleshootingCard(
                        state = state,
                        i18n = i18n,
                        model = model,
                        cardModifier = cardModifier
                    )
                }
                else -> AccountLoginButton(state, model, cardModifier)
            }
        }
    )
}

/**
 * Draws nothing unless the state is LoggedOut. When login may be skipped, a centred clickable skip
 * text comes first, followed by the main login button.
 */
@Composable
private fun AccountLoginButton(
    state: SettingsViewState.JetBrainsAccount,
    model: SettingsViewModel.Accounts,
    cardModifier: Modifier
) {
    if (state is SettingsViewState.JetBrainsAccount.LoggedOut) {
        if (state.canSkipAccountLogin) {
            // The row takes cardModifier plus 24 units of horizontal padding, so the skip text
            // lines up with the card's content.
            Row (
                verticalAlignment = Alignment.CenterVertically,
                modifier = cardModifier
                    .padding(horizontal = 24.unit),
            ) {
                // Shows the same accountSubmitButtonText flow as the accordion title, with a hand
                // cursor on hover; a click calls model.onLoginSkipped.
                Text(
                    text = model.accountSubmitButtonText.collectAsState().value,
                    color = JBTheme.color.interactive,
                    modifier = Modifier
                        .pointerHoverIcon(PointerIcon.Hand)
                        .clickable(
                            model::onLoginSkipped,
                            remember { MutableInteractionSource() },
                            null
                        ),
                    style = TextStyle(textAlign = TextAlign.Center)
                )
            }
        }
        // Opens the login page in the browser and is enabled only while errorServerMessage is
        // empty; an empty string enables it, any message disables it.
        Button(
            onClick = model::openURLInBrowser,
            enabled = state.errorServerMessage.isEmpty(),
            visibility = Visibility.Tertiary,
            state = ControlState.Normal,
            size = ControlSize.Compact
        ) {
            // The label comes from the state, so it can differ between LoggedOut instances.
            Label(text = state.logInButtonText)
        }
    }
}

/**
 * Frames the logged-in menu in a bordered box with the default background and leaves 20 units of
 * space below the menu rows.
 */
@Composable
private fun MainSectionComponent(
    model: SettingsViewModel.Accounts,
    state: SettingsViewState.JetBrainsAccount,
    isExpanded: MutableState<Boolean>,
    i18n: I18n,
    statisticsManager: StatisticsManager,
    windowId: String?,
    cardModifier: Modifier
) {
    // RectangleShape keeps the 1-unit border's corners square. propagateMinConstraints passes the
    // box's minimum size on to the inner Column.
    Box(
        modifier = cardModifier
            .newUI(4.unit)
            .noPadding()
            .background(color = defaultBoxBackground())
            .border(
                width = 1.unit,
                color = defaultBoxBorderColor(),
                shape = RectangleShape
            ),
        propagateMinConstraints = true
    ) {
        Column {
            // All arguments are passed through unchanged; this function only supplies the frame.
            MainSectionMenu(
                isExpanded,
                i18n,
                model,
                state,
                statisticsManager,
                windowId
            )
            // Bottom spacing inside the frame, below the last row or below the expanded email
            // list.
            Spacer(modifier = Modifier.height(20.unit))
        }
    }
}

/**
 * Picks the rows for a logged-in user in priority order; states that are not LoggedIn draw
 * nothing. Because `when` stops at the first match, a user with an organization sees only the
 * tools row, even with a testing gateway session. A user without one but with a session sees only
 * the cluster row. Only the remaining logged-in users get the token row, the email toggle and the
 * email list.
 */
@Composable
private fun MainSectionMenu(
    isExpanded: MutableState<Boolean>,
    i18n: I18n,
    model: SettingsViewModel.Accounts,
    state: SettingsViewState.JetBrainsAccount,
    statisticsManager: StatisticsManager,
    windowId: String?
) {
    // Branch order decides which single variant appears. Moving the plain LoggedIn branch up would
    // hide both special rows.
    when {
        // Show Tools Button only for users who are part of an organization
        state is SettingsViewState.JetBrainsAccount.LoggedIn && state.organization != null ->
            CardRow(
                onClick = model::onGoToSharedPluginsClick,
                cursor = PointerIcon.Hand,
                color = Color.Unspecified,
                borderRadius = 0.unit,
                fillMaxWidth = true,
                content = {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.unit),
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.unit, 12.unit)
                    ) {
                        // Leading icon; the weighted box beside it takes the free width, which
                        // pushes the chevron to the far edge.
                        Image(painter = Icons.cubeSmall)
                        // weight(1f) lets the label fill the remaining width; without it the
                        // chevron would sit right next to the text.
                        Box(modifier = Modifier.weight(1f)) {
                            Label(text = i18n.getString("settings.acc.loggedIn.items.myTools"))
                        }
                        // Trailing chevron in link style, marking that the row opens another view.
                        Image(
                            painter = Icons.chevronRightSmall,
                            iconClass = IconClass.Link,
                        )
                    }

                }
            )

        // Show NGS Cluster only if we are testing the toolbox with ssh-makeup in the cloud
        state is SettingsViewState.JetBrainsAccount.LoggedIn && state.hasTestingGatewaySession ->
            CardRow(
                color = Color.Unspecified,
                borderRadius = 0.unit,
                fillMaxWidth = true,
                content = {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.unit),
                        modifier = Modifier.fillMaxWidth().padding(12.unit)
                    ) {
                        // This row has no onClick, so only the Tag below reacts to clicks, not the
                        // whole row.
                        Image(painter = Icons.cubeSmall)
                        Box(modifier = Modifier.weight(1f)) {
                            Column {
                                Label(text = i18n.getString("settings.acc.loggedIn.items.ngsCluster"))
                                // Collecting ngsCluster recomposes the subtitle whenever the flow
                                // emits a new value.
                                Subtitle(
                                    text = model.ngsCluster.collectAsState().value,
                                    modifier = Modifier.padding(top = 2.unit, bottom = 4.unit)
                                )
                                // Read during composition because the Tag's click lambda runs
                                // outside composition and cannot read a composition local.
                                val clipboardManager = LocalClipboardManager.current

                                // The click copies model.ngsCluster.value as read at click time,
                                // not the value captured at composition, and then records a
                                // statistics event with the window id.
                                Tag(
                                    text = i18n.getString("message.copy.to.clipboard"),
                                    clickable = {
                                        clipboardManager.setText(AnnotatedString(model.ngsCluster.value))
                                        statisticsManager.markTrialButtonClick(TrialButtonTargets.DEVSPACES_SSH_MAKEUP, "d:ssh/testing", TrialAction.COPY_NGS_COMMAND, windowId)
                                    }
                                )
                            }
                        }
                    }
                }
            )

        // Default logged-in layout: token row, divider, expandable email row, then the email list
        // when expanded.
        state is SettingsViewState.JetBrainsAccount.LoggedIn -> {
            // The whole row is clickable with a hand cursor and hands navigation to
            // model.onGoToTokenClick.
            CardRow(
                onClick = model::onGoToTokenClick,
                cursor = PointerIcon.Hand,
                color = Color.Unspecified,
                borderRadius = 0.unit,
                fillMaxWidth = true,
                content = {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.unit),
                        modifier = Modifier.fillMaxWidth().padding(12.unit)
                    ) {
                        Image(painter = Icons.keySmall)
                        Box(modifier = Modifier.weight(1f)) {
                            Label(text = i18n.getString("settings.acc.loggedIn.items.profileToken"))
                        }
                        Image(
                            painter = Icons.chevronRightSmall,
                            iconClass = IconClass.Link,
                        )
                    }
                }
            )
            // Separates the token row from the email section.
            Divider()
            // Clicking flips the shared flag. The chevron below and EmailListComponent both read
            // it, so icon and list always change together.
            CardRow(
                color = Color.Unspecified,
                borderRadius = 0.unit,
                fillMaxWidth = true,
                onClick = { isExpanded.value = !isExpanded.value },
                content = {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.unit),
                        modifier = Modifier.fillMaxWidth().padding(vertical = 12.unit, horizontal = 12.unit)
                    ) {
                        Image(painter = Icons.loginSmall)
                        Box(modifier = Modifier.weight(1f)) {
                            Label(text = i18n.getString("settings.acc.loggedIn.items.email"))
                        }
                        // The icon reflects the current flag: "less" while expanded, "more" while
                        // collapsed.
                        Image(
                            painter = if (isExpanded.value) Icons.expandLessSmall else Icons.expandMoreSmall,
                            iconClass = IconClass.Link,
                        )
                    }
                }
            )

            // Composed on every recomposition, but it draws nothing while the flag is false.
            EmailListComponent(isExpanded, i18n, model, statisticsManager, windowId)
        }
    }
}

/**
 * Draws nothing while collapsed. When expanded it draws an outline, one padded column per email in
 * model order and a final 8-unit spacer. An empty email list still shows the outline and the
 * spacer.
 */
@Composable
private fun EmailListComponent(
    isExpanded: MutableState<Boolean>,
    i18n: I18n,
    model: SettingsViewModel.Accounts,
    statisticsManager: StatisticsManager,
    windowId: String?
) {
    if (isExpanded.value) {
        Outline(modifier = Modifier.padding(start = 24.unit, end = 12.unit))

        // Only the last entry gets 12 units of bottom padding. With three emails, indices 0 and 1
        // get 0 and index 2 gets 12.
        model.emails.forEachIndexed { index, email ->
            Column(
                modifier = Modifier.padding(
                    start = 32.unit,
                    end = 12.unit,
                    bottom = if (index != model.emails.size - 1) 0.unit else 12.unit,
                    top = 4.unit
                )
            ) {

                // The address box takes the free width, and the radio item sits to its right.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.weight(1f)) {
                        // maxLines is Int.MAX_VALUE, so long addresses wrap instead of being cut,
                        // and the ellipsis never shows in practice.
                        Subtitle(
                            text = email.value,
                            fontWeight = FontWeight.Medium,
                            color = JBTheme.color.onBackground,
                            maxLines = Int.MAX_VALUE,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // An 8-unit start padding acts as a horizontal gap between the address and the
                    // radio item.
                    Spacer(modifier=Modifier.padding(start=8.unit))
                    // The main email is shown checked, read-only and disabled, with no hand
                    // cursor, so it cannot be clicked. Any other email is enabled and calls
                    // onMakeEmailMain with that entry.
                    CheckableItem(
                        checked = email.isMain,
                        readOnly = email.isMain,
                        enabled = !email.isMain,
                        type = ControlType.RadioButton,
                        onClick = { model.onMakeEmailMain(email) },
                        buttonAlignment = Alignment.Top,
                        cursor = if (!email.isMain) PointerIcon.Hand else null
                    ) {
                        // The helper text under the radio comes from the email's confirmed and
                        // main flags.
                        Subtitle(
                            text = myDetailsPrimaryText(i18n, email),
                            fontWeight = FontWeight.Medium,
                            color = JBTheme.color.onBackground,
                            maxLines = Int.MAX_VALUE,
                            overflow = TextOverflow.Ellipsis
                        )
                        // Read in composition for the same reason as in the cluster row: the click
                        // lambda cannot read composition locals.
                        val clipboardManager = LocalClipboardManager.current

                        // Copies this entry's address to the clipboard and records a statistics
                        // event tied to the window id.
                        Tag(
                            text = i18n.getString("message.copy.to.clipboard"),
                            clickable = {
                                clipboardManager.setText(AnnotatedString(email.value))
                                statisticsManager.markTrialButtonClick(TrialButtonTargets.DEVSPACES_SSH_MAKEUP, "d:ssh/testing", TrialAction.COPY_EMAIL, windowId)
                            }
                        )
                    }

                }

            }
        }

        Spacer(modifier = Modifier.height(8.unit))
    }
}

/**
 * Unconfirmed emails always get the verification message, even the main one. Confirmed emails get
 * the cloud text when main and the local text otherwise.
 */
private fun myDetailsPrimaryText(i18n: I18n, email: Email): String {
    return if (!email.isConfirmed) {
        i18n.getString("settings.acc.loggedIn.verificationMail")
    } else {
        i18n.getString(if (email.isMain) "settings.acc.loggedIn.helper.cloudEmail" else "settings.acc.loggedIn.helper.localEmail")
    }
}

/**
 * Shows either the troubleshooting actions with a license request, or the manual activation form,
 * depending on isManualActivationViewVisible. Text, loader and text layout state are kept at card
 * level, so the typed code and the measured height survive a switch between the two views while
 * the card stays composed.
 */
@Composable
private fun TroubleshootingCard(
    state: SettingsViewState.JetBrainsAccount.Troubleshooting,
    model: SettingsViewModel.Accounts,
    i18n: I18n,
    cardModifier: Modifier
) {
    // Starts as an empty TextFieldValue; ManualActivationForm updates it through onTextChange.
    var textState by remember { mutableStateOf(TextFieldValue()) }
    var loaderState by remember { mutableStateOf(false) }
    // Holds the measured size of the hidden explanation text; it stays null until that text is
    // first laid out.
    var layoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }

    Box(
        modifier = cardModifier
            .newUI(4.unit)
            .noPadding()
            .background(color = defaultBoxBackground())
            .border(
                width = 1.unit,
                color = defaultBoxBorderColor(),
                shape = RectangleShape
            ),
        propagateMinConstraints = true
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(12.unit)) {
            // Error flag for the activation field. It is set by a blank submit and cleared by any
            // edit.
            var errorState by remember { mutableStateOf(false) }

            if (!state.isManualActivationViewVisible) {
                // Emits its content straight into this Column, ending with a divider above the
                // license explanation.
                TroubleshootingActionButtons(model, state, i18n)

                Text(
                    text = i18n.getString("settings.acc.card.troubleshooting.requestLicenseExplanation"),
                    style = TextStyle(fontSize = 12.sp, color = JBTheme.color.onBackground)
                )

                Spacer(modifier = Modifier.height(8.unit))

                // Always enabled; the request is handled entirely by
                // model.onRequestLicenseForUser.
                Button(
                    onClick = model::onRequestLicenseForUser,
                    enabled = true,
                    visibility = Visibility.Secondary,
                    state = ControlState.Normal
                ) {
                    Label(text = i18n.getString("settings.acc.card.troubleshooting.requestLicense"))
                }
            } else {
                // The form holds no state. Each edit replaces textState and clears the error, and
                // the layout callback stores the hidden text's size for reserving space.
                ManualActivationForm(
                    model = model,
                    textState = textState,
                    onTextChange = {
                        textState = it
                        errorState = false
                    },
                    isError = errorState,
                    isLoader = loaderState,
                    layoutResult = layoutResult,
                    onTextLayout = { layoutResult = it },
                    onActivateClick = {
                        if (textState.text.isBlank()) {
                            // A blank or whitespace-only code such as "   " never reaches the
                            // model; it only turns on the error text.
                            errorState = true
                        } else {
                            loaderState = true
                            // The raw field text is passed as typed, without trimming, so " abc "
                            // reaches activateKey with its spaces.
                            model.activateKey(textState.text)
                            loaderState = false
                        }
                    },
                    i18n = i18n
                )
            }
        }
    }
}

/**
 * Emits the troubleshooting content into the caller's Column: explanations, the error text, a
 * login button, an optional QR section, an optional missing-button section and a closing divider.
 */
@Composable
private fun TroubleshootingActionButtons(
    model: SettingsViewModel.Accounts,
    state: SettingsViewState.JetBrainsAccount.Troubleshooting,
    i18n: I18n
) {
    Subtitle(text = i18n.getString("settings.acc.card.troubleshooting.explanation"))
    // A non-empty errorMessage is itself used as the rich-text key. Null or "" falls back to the
    // default error key. Links in the text are passed to model.onLinkClick.
    Subtitle(
        text = i18n.getRichTextString(
            key = if (state.errorMessage.isNullOrEmpty()) "settings.acc.card.troubleshooting.mainErrorMessage" else state.errorMessage,
            styles = RichTextStringStyles(
                linkStyle = RichTextLinkStyle(
                    highlightedTextStyle = SpanStyle(color = Color.Blue),
                    visitedTextStyle = SpanStyle(color = Color.Magenta),
                    focusedBackgroundColor = Color.LightGray,
                ),
            ),
            linkResolver = { linkAction -> model::onLinkClick.invoke(linkAction) }
        ),
        fontSize = 12.sp,
        color = JBTheme.color.onBackground
    )
    // Space between the error text and the divider.
    Spacer(modifier = Modifier.height(8.unit))


    Divider()
    Spacer(modifier = Modifier.height(8.unit))
    Text(
        modifier = Modifier,
        text = i18n.getString("settings.acc.card.troubleshooting.saveTokenExplanation"),
        style = TextStyle(fontSize = 12.sp, color = JBTheme.color.onBackground)
    )

    Spacer(modifier = Modifier.height(8.unit))

    // Same browser action as the logged-out login button, with its label taken from the model.
    Button(
        onClick = model::openURLInBrowser,
        visibility = Visibility.Secondary,
        state = ControlState.Normal
    ) {
        Label(text = model.logInButtonText.value)
    }

    Spacer(modifier = Modifier.height(8.unit))

    // The QR section needs both a non-empty button text and showQrCodeButton; either one missing
    // hides the explanation, button and spacer together.
    if (!state.enterQrCodeButtonText.isNullOrEmpty() && state.showQrCodeButton) {
        Text(
            modifier = Modifier,
            text = i18n.getString("settings.acc.card.troubleshooting.saveTokenExplanationQr"),
            style = TextStyle(fontSize = 12.sp, color = JBTheme.color.onBackground)
        )

        Spacer(modifier = Modifier.height(8.unit))

        Button(
            onClick = model::onGenerateQrCodeClick,
            visibility = Visibility.Secondary,
            state = ControlState.Normal
        ) {
            Label(text = state.enterQrCodeButtonText)
        }

        Spacer(modifier = Modifier.height(8.unit))
    }

    // Shown only while showTroubleshootingButton is false. It explains how to get the missing
    // button and offers to generate it through model.onGenerateTroubleshootingButtonClick.
    if (!state.showTroubleshootingButton) {
        Divider()
        Spacer(modifier = Modifier.height(8.unit))
        Text(
            text = i18n.getString("settings.acc.card.troubleshooting.buttonIsMissingExplanation"),
            style = TextStyle(fontSize = 12.sp, color = JBTheme.color.onBackground)
        )
        Spacer(modifier = Modifier.height(8.unit))
        Button(
            onClick = model::onGenerateTroubleshootingButtonClick,
            visibility = Visibility.Secondary,
            state = ControlState.Normal
        ) {
            Label(text = i18n.getString("settings.acc.card.troubleshooting.buttonIsMissingButton"))
        }
        Spacer(modifier = Modifier.height(8.unit))
    }
    // Always drawn last, separating these actions from the caller's license request section.
    Divider()
    Spacer(modifier = Modifier.height(8.unit))
}

/**
 * Holds no state of its own. Value, error flag, loader flag and layout result come from the
 * caller, and changes go back through onTextChange, onTextLayout and onActivateClick.
 */
@Composable
private fun ManualActivationForm(
    model: SettingsViewModel.Accounts,
    textState: TextFieldValue,
    onTextChange: (TextFieldValue) -> Unit,
    isError: Boolean,
    isLoader: Boolean,
    layoutResult: TextLayoutResult?,
    onTextLayout: (TextLayoutResult) -> Unit,
    onActivateClick: () -> Unit,
    i18n: I18n
) {
    // The text field's content always comes from textState, so each edit shows only after the
    // caller stores it.
    TextField(
        modifier = Modifier,
        value = textState,
        onValueChange = onTextChange,
        label = {
            Label(text = i18n.getString("settings.acc.card.troubleshooting.activationCode"))
        },
    )

    // With an error the explanation is visible. Without one, a transparent copy keeps the same
    // height.
    if (isError) {
        Subtitle(text = i18n.getString("settings.acc.card.troubleshooting.activationFieldExplanation"))
    } else {
        // Invisible copy of the explanation keeps its height reserved so the layout does not jump
        val density = LocalDensity.current
        // The reserved height is the hidden text's measured height, or 20.sp converted to dp
        // before the first layout. The visible error text does not report its layout, so the
        // stored height always comes from the hidden copy.
        Box(modifier = Modifier.height(with(density) { layoutResult?.size?.height?.toDp() ?: 20.sp.toDp() })) {
            // alpha(0f) hides the text while still measuring it and calling onTextLayout.
            Text(
                text = i18n.getString("settings.acc.card.troubleshooting.activationFieldExplanation"),
                modifier = Modifier.alpha(0f),
                fontSize = 12.sp,
                onTextLayout = onTextLayout
            )
        }
    }

    // Fixed gap between the explanation area and the button row.
    Spacer(modifier = Modifier.height(20.unit))

    Row {
        // An empty weighted box pushes the activate button to the end of the row.
        Box(modifier = Modifier.weight(1f))

        Button(
            onClick = onActivateClick,
            enabled = true,
            visibility = Visibility.Secondary,
            state = ControlState.Normal
        ) {
            // While loading, a progress indicator replaces the button label; the button itself
            // stays enabled.
            if (isLoader) {
                DefaultCircularProgressIndicator()
            } else {
                Label(text = i18n.getString("settings.acc.card.troubleshooting.activationButtonText"))
            }
        }
    }
}

/**
 * Google account card. Start and end padding follow the default field paddings for the current
 * layout direction, top and bottom are zero. Title and description come from state.avatar, and the
 * one compact tertiary log-out action calls model.openURLInBrowser.
 */
@Composable
fun GoogleAccountCard(
    state: SettingsViewState.GoogleAccount,
    model: SettingsViewModel.Accounts,
) {
    val i18n = LocalI18n.current
    // Needed to turn DefaultFieldPaddings' start and end values into concrete sides, which swap in
    // right-to-left layouts.
    val layoutDirection = LocalLayoutDirection.current
    Card(
        contentPadding = PaddingValues(
            start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
            top = 0.unit,
            end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
            bottom = 0.unit,
        ),
        title = {
            Text(
                text = state.avatar.title,
                style = TitleSmall,
                color = JBTheme.color.onBackground,
            )
        },
        subtitle = {
            Subtitle(text = state.avatar.description)
        },
        left = {
            Image(
                painter = Icons.loginSmall,
                modifier = Modifier.padding(end = 12.unit)
            )
        },
        right = {
            Row(
                modifier = Modifier.padding(start = 16.unit),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.unit),
            ) {
                // ActionsList gets a single button in compact mode.
                ActionsList(
                    buttons = listOf(
                        ButtonActionInput(
                            label = i18n.getString("account.log.out"),
                            onClick = model::openURLInBrowser,
                            visibility = Visibility.Tertiary,
                        ),
                    ),
                    compact = true
                )
            }
        },
    )
}

/**
 * Enterprise user card, drawn only when state.account is non-null. It shows the name, email, a
 * generated avatar and a leave action that calls onLeaveClick.
 */
@Composable
fun EnterpriseAccountCard(
    state: SettingsViewState.Enterprise,
    onLeaveClick: () -> Unit,
) {
    val i18n = LocalI18n.current
    val layoutDirection = LocalLayoutDirection.current
    // Returns before any UI is emitted, so a null account leaves no card at all.
    val account = state.account ?: return
    // An empty full name falls back to the account id; fullName "" with id "abc" shows "abc" as
    // title, avatar name and description.
    val fullName = account.fullName.ifEmpty { account.id }
    Card(
        contentPadding = PaddingValues(
            start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
            top = 0.unit,
            end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
            bottom = 0.unit,
        ),
        title = {
            Text(
                text = fullName,
                style = TitleSmall,
                color = JBTheme.color.onBackground,
            )
        },
        subtitle = {
            Subtitle(text = account.email)
        },
        left = {
            val cap = AccountAvatarCap(
                name = fullName,
                color = Color(0xFFDF2727),
            )
            AvatarIcon(
                iconMeta = AvatarIconMeta(cap = cap),
                contentDescription = fullName,
                modifier = Modifier.padding(end = 12.unit),
            )
        },
        right = {
            Row(
                modifier = Modifier.padding(start = 16.unit),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.unit),
            ) {
                // The leave action is a single compact tertiary button wired to the caller's
                // onLeaveClick.
                ActionsList(
                    buttons = listOf(
                        ButtonActionInput(
                            label = i18n.getString("enterprise.auth.leave"),
                            onClick = onLeaveClick,
                            visibility = Visibility.Tertiary,
                        ),
                    ),
                    compact = true,
                )
            }
        },
    )
}

/**
 * Enterprise company card with the same padding and action layout as the user card. It shows
 * company name and domain with a link-style icon; there is no null check, so it always draws.
 */
@Composable
fun EnterpriseCompanyCard(
    state: SettingsViewState.Enterprise,
    onLeaveClick: () -> Unit,
) {
    val i18n = LocalI18n.current
    val layoutDirection = LocalLayoutDirection.current
    Card(
        contentPadding = PaddingValues(
            start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
            top = 0.unit,
            end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
            bottom = 0.unit,
        ),
        title = {
            Text(
                text = state.companyName,
                style = TitleSmall,
                color = JBTheme.color.onBackground,
            )
        },
        subtitle = {
            Subtitle(text = state.domain)
        },
        left = {
            Image(
                painter = Icons.chatSmall,
                iconClass = IconClass.Link,
                modifier = Modifier.padding(end = 12.unit),
            )
        },
        right = {
            Row(
                modifier = Modifier.padding(start = 16.unit),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.unit),
            ) {
                // Same leave label and callback as the user card, so both cards trigger the same
                // action.
                ActionsList(
                    buttons = listOf(
                        ButtonActionInput(
                            label = i18n.getString("enterprise.auth.leave"),
                            onClick = onLeaveClick,
                            visibility = Visibility.Tertiary,
                        ),
                    ),
                    compact = true,
                )
            }
        },
    )
}

/**
 * Dismiss link that ends troubleshooting. It is disabled while loaderState is true, so it cannot
 * be used during an authorization.
 */
@Composable
private fun ColumnScope.TroubleshootingDismissLink(
  i18n: I18n,
  onTroubleshootEnd: () -> Unit,
  loaderState: MutableState<Boolean>
) {
  Link(
    text = i18n.tr("Dismiss"),
    onClick = { onTroubleshootEnd() },
    isEnabled = !loaderState.value
  )
}

// Starts authorization in the background when a new, non-blank token is entered.
private fun onTroubleshootingTokenChanged(
  localScope: CoroutineScope,
  textState: MutableState<TextFieldValue>,
  errorState: MutableState<Boolean>,
  loaderState: MutableState<Boolean>,
  jba: JetBrainsAccountProvider,
  onTroubleshootEnd: () -> Unit,
  it: TextFieldValue
) {
  // Only a real text change counts. A new TextFieldValue that only moves the cursor or selection
  // skips authorization and leaves the error flag alone.
  if (it.text != textState.value.text) {
    // Any text edit clears an earlier error before a possible new attempt.
    errorState.value = false
    // Blank text such as "" or "  " starts no authorization and leaves the loader unchanged.
    if (it.text.isNotBlank()) {
      loaderState.value = true
      localScope.launch {
        // The coroutine runs in the caller's scope, and authorize receives the shared states so it
        // can update error, loader and text itself.
        jba.authorize(it, onTroubleshootEnd, errorState, loaderState, textState)
      }
    }
  }
  // Stored last and always, so cursor and selection moves are kept even when authorization is
  // skipped.
  textState.value = it
}

/**
 * Token input row: an Input at the default minimum text field width, followed by a loader that
 * fades in while loaderState is true. Every edit goes through onTroubleshootingTokenChanged with
 * this field's own error flag.
 */
@Composable
private fun RowScope.TroubleshootingTokenField(
  i18n: I18n,
  textState: MutableState<TextFieldValue>,
  localScope: CoroutineScope,
  jba: JetBrainsAccountProvider,
  onTroubleshootEnd: () -> Unit,
  loaderState: MutableState<Boolean>
) {
  // rememberSaveable keeps the error flag across recreations that restore saved state, not only
  // across recompositions.
  val errorState = rememberSaveable { mutableStateOf(false) }
  Input(
    value = textState.value,
    modifier = Modifier.width(TextFieldDefaults.MinWidth),
    hintText = i18n.tr("Authorization token"),
    isError = errorState.value,
    onValueChange = { onTroubleshootingTokenChanged(
      localScope,
      textState,
      errorState,
      loaderState,
      jba,
      onTroubleshootEnd,
      it
    ) },
  )
  // The loader sits 1 unit after the field, fills the row height and is centred vertically in the
  // row.
  FastFadeInOut(
    loaderState.value,
    modifier = Modifier.offset(x = 1.unit).fillMaxHeight().align(Alignment.CenterVertically)
  ) {
    DotsLoader()
  }
}

/**
 * Draws troubleshootText with its saved text layout and hit-tests the pointer against it. Hover
 * decides colour, cursor and whether copying is enabled. A tap on a URL annotation sends that link
 * to jba.onLink. Every piece of shared state is a MutableState owned by the caller.
 */
@Composable
private fun RowScope.TroubleshootingCardCopyButton(
  copyButtonEnabled: MutableState<Boolean>,
  troubleshootText: AnnotatedString,
  linkHoverColor: Color,
  linkColor: Color,
  jba: JetBrainsAccountProvider,
  cursor: MutableState<PointerIcon>,
  layoutResult: MutableState<TextLayoutResult?>,
  color: MutableState<Color>
) {
  // Copying is enabled only while copyButtonEnabled is true, which the hover handler below sets.
  CopyToClipboard(enabled = copyButtonEnabled.value) {
    // Leaving resets only the cursor; colour and copyButtonEnabled keep their last hover values.
    val onExit = remember {
      {
        cursor.value = PointerIcon.Default
      }
    }
    // Hovering the copy button highlights it, shows a hand cursor and enables copying.
    val onHover = remember(troubleshootText, linkHoverColor, linkColor) {
      { position: Offset ->
        if (copyButtonHovered(layoutResult.value, troubleshootText, position)) {
          // A hit sets the hover colour, a hand cursor and enables copying; a miss resets all
          // three.
          color.value = linkHoverColor
          cursor.value = PointerIcon.Hand
          copyButtonEnabled.value = true
        } else {
          color.value = linkColor
          cursor.value = PointerIcon.Default
          copyButtonEnabled.value = false
        }
      }
    }
    // Rebuilt on each recomposition, so the current cursor value is applied.
    val hoverableModifier = Modifier.cursor(cursor.value).hoverable(onExit = onExit, onHover = onHover)
    // Keyed on the text, the provider and this scope, so a change to any of them builds a fresh
    // tap handler.
    val onTextTap = remember(troubleshootText, jba, this) {
      PointerInputEventHandler {
        // Taps are ignored until the text has been laid out, because layoutResult is still null
        // before that.
        detectTapGestures { position ->
          layoutResult.value?.let { layoutResult ->
            this@CopyToClipboard.scope.launch {
              // Turns the tap position into a character offset. The zero-length range at that
              // offset then finds annotations covering it, so a tap on character 10 inside a link
              // spanning 5 to 20 finds that link.
              val tapOffset = layoutResult.getOffsetForPosition(position)
              // Only the first matching URL annotation is used. A tap outside any link finds none,
              // and nothing happens.
              troubleshootText.getUrlAnnotations(tapOffset, tapOffset).firstOrNull()?.item?.let { event ->
                jba.onLink(event, null)
              }
            }
          }
        }
      }
    }
    // Keying pointerInput on the text restarts gesture detection when the text changes.
    val modifier = hoverableModifier.pointerInput(troubleshootText.text, onTextTap)
    // Saves each new layout so the hover and tap handlers can map positions to characters.
    val onTextLayout = remember { { result: TextLayoutResult -> layoutResult.value = result } }
    Text(
      text = troubleshootText,
      modifier = modifier,
      onTextLayout = onTextLayout
    )
  }
}
