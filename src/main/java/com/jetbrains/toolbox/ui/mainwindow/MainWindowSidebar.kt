/*
 * Builds the main window's sidebar: an island holding a scrollable list of navigation entries
 * (Recents, extra sidebar entities, Tools, provider connections, Plugins) above a fixed footer
 * whose account entry anchors the main menu. The caller's SidebarModeSpec and an animated label
 * color are pushed down through two composition locals, so every item reads the mode (Full,
 * Compact or Hidden) and whether to animate without receiving them as parameters. In Full mode
 * labels are visible and a tooltip appears only for truncated text. In Compact mode labels fade to
 * transparent and tooltips always show, with a style placed beside the item. Truncation is
 * reported upward by text callbacks into remembered MutableState flags, which then decide
 * tooltips, the login badge's visibility and the main menu anchor tooltip. The public toggle
 * button reads the mode from MainSidebarStateEntity instead of the locals, so it can sit outside
 * the sidebar.
 */
package com.jetbrains.toolbox.ui.mainwindow

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.Indication
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.LocalNativeWindowHeaderBridge
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.app.desktop.compose.interceptPointerEventsLocally
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.ui.images.UiImage
import com.jetbrains.toolbox.platform.ui.images.getUiImage
import com.jetbrains.toolbox.platform.ui.images.uiImage
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.accounts.Account
import com.jetbrains.toolbox.ui.accounts.getActiveAccount
import com.jetbrains.toolbox.ui.components.MainMenu
import com.jetbrains.toolbox.ui.components.MainMenuMetadata
import com.jetbrains.toolbox.ui.components.TextWithOverflow
import com.jetbrains.toolbox.ui.components.gateway.Island
import com.jetbrains.toolbox.ui.components.layout.views.rememberStandardMainMenuCallbacks
import com.jetbrains.toolbox.ui.components.mainmenu.AccountAnchorIcon
import com.jetbrains.toolbox.ui.components.mainmenu.MainMenuAnchor
import com.jetbrains.toolbox.ui.components.mainmenu.withMainMenuAnchorTooltip
import com.jetbrains.toolbox.ui.localAccountManager
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.sidebar.MainSidebarStateEntity
import com.jetbrains.toolbox.ui.sidebar.SidebarItemEntity
import com.jetbrains.toolbox.ui.sidebar.SidebarMode
import com.jetbrains.toolbox.ui.views.SidebarButton
import com.jetbrains.toolbox.ui.views.sidebarAnimationSpec
import com.jetbrains.toolbox.viewmodel.ProvidersListViewModel
import com.jetbrains.toolbox.viewmodel.mainmenu.MainMenuViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.SelectAnchor
import org.jetbrains.crystal.SelectAnchorIcon
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.animatePaddingAsState
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.decorations.FilledIndicationFactory
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.defaultIslandPadding
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.VerticalScrollable
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.LocalTooltipStyle
import org.jetbrains.crystal.theme.ThemeColor
import org.jetbrains.crystal.theme.body3

/**
 * Provided by MainWindowSidebarIsland with the animated label color and read by item labels,
 * account anchor texts and withCompanyName; outside that provider it is Color.Unspecified.
 */
private val LocalSidebarItemTextColor = compositionLocalOf { Color.Unspecified }

/**
 * Entry point: picks a label color target from the mode, animates toward it, and hosts the island
 * content; with modeSpec.animated false the color jumps at once through snap().
 */
@Composable
internal fun MainWindowSidebar(
  listViewModel: ProvidersListViewModel,
  selfUpdateViewModel: SelfUpdateViewModel,
  mainMenuViewModel: MainMenuViewModel,
  modeSpec: SidebarModeSpec,
  modifier: Modifier = Modifier
) {
  val i18n = LocalI18n.current
  val layoutDirection = LocalLayoutDirection.current
  // Item labels are hidden in compact mode by fading their color to transparent
  val color = if(modeSpec.mode == SidebarMode.Full) {
    // Full mode combines the current content color with LocalContentAlpha, so labels get the same
    // emphasis as surrounding text.
    LocalContentColor.current.copy(alpha = LocalContentAlpha.current)
  }
  else {
    Color.Transparent
  }
  // The State object is passed on rather than its value, so the value is read inside
  // MainWindowSidebarIsland, where it is provided to the items.
  val sidebarItemTextColor = animateColorAsState(color, animationSpec = if (modeSpec.animated) {
    sidebarAnimationSpec()
  }
  else {
    snap()
  })
  // The island is given empty padding; defaultIslandPadding is instead applied piecewise inside,
  // start, top and end to the scroll list and start, end and bottom to the footer.
  Island(modifier, PaddingValues()) {
    MainWindowSidebarIsland(modeSpec, sidebarItemTextColor, layoutDirection, i18n, listViewModel, selfUpdateViewModel, mainMenuViewModel)
  }
}

/**
 * Fades a "Loading…" text in at the bottom center of the scroll box; BoxScope is needed for the
 * alignment, and visible comes from the scroll computation in MainWindowSidebarIsland.
 */
@Composable
private fun BoxScope.DynamicBottomBlinker(visible: Boolean, modifier: Modifier = Modifier) = DynamicBlinker(visible, modifier.align(Alignment.BottomCenter)) {
  Text(LocalI18n.current.tr("Loading…"))
}

/**
 * Thin wrapper that hands visibility and modifier to FastFadeInOut.
 */
@Composable
private fun DynamicBlinker(visible: Boolean, modifier: Modifier = Modifier, blinkerContent: @Composable() () -> Unit) =
  FastFadeInOut(visible, modifier) { blinkerContent() }

/**
 * Navigation modifiers come before the container padding, so the highlight background and the
 * click area both cover the padded space, not only the icon and text.
 */
@Composable
private fun SidebarItem(text: String, iconSource: UiImage?, screen: Screen) {
  SidebarItemWithTooltip(text, Modifier.sidebarItemNavigation(screen).sidebarItemContainer()) { iconSize ->
    SidebarItemIconOrNothing(iconSource, iconSize)
  }
}

// Draws the item's icon, if there is one, and reports whether it was drawn.
@Composable
private fun SidebarItemIconOrNothing(iconSource: UiImage?, iconSize: Dp): Boolean {
    return if (iconSource == null) {
        false
    } else {
        // The true result makes sidebarItemWithTooltipContent insert a gap before the label.
        SidebarItemIcon(iconSource, iconSize)
        true
    }
}

@Composable
private fun SidebarItemIcon(source: UiImage, size: Dp) {
  // No content description is passed; the item's label or tooltip sits next to the icon.
  Icon(source, null, size)
}

@Composable
private fun SidebarItemText(text: String, modifier: Modifier = Modifier, onOverflow: (Boolean) -> Unit) {
  // Its color comes from LocalSidebarItemTextColor, so labels follow the Full/Compact fade;
  // onOverflow reports truncation after each layout.
  TextWithOverflow(text, modifier, LocalSidebarItemTextColor.current, onOverflow = onOverflow)
}

/**
 * Fallback used when the spec is read outside MainWindowSidebarIsland's provider.
 */
private val LocalSidebarModeSpec = compositionLocalOf { SidebarModeSpec(SidebarMode.default) }

/**
 * Spacing around each divider and its optional label.
 */
private val SidebarSeparatorPadding: PaddingValues = PaddingValues(horizontal = 0.25.unit, vertical = 0.75.unit)

/**
 * Whether the item's text is marked as visually overflowing.
 */
private fun isTextOverflowing(textHasVisualOverflow: MutableState<Boolean>): Boolean =
    textHasVisualOverflow.value

/**
 * Sidebar item with a tooltip showing its text: always in [SidebarMode.Compact],
 * and in [SidebarMode.Full] only when the text overflows.
 */
@Composable
private fun SidebarItemWithTooltip(
    text: String,
    modifier: Modifier = Modifier,
    icon: @Composable (iconSize: Dp) -> Boolean,
) {
    val modeSpec = LocalSidebarModeSpec.current
    // Written by the label's onOverflow after layout and read here on the next composition, so in
    // Full mode the tooltip appears one recomposition after truncation is detected; it starts
    // false.
    val textHasVisualOverflow = remember { mutableStateOf(false) }
    // Example: Full mode with a truncated label gives the label as tooltip, with a fitting label
    // gives null; Compact gives the label; any other mode gives null.
    val tooltipText: String? = when (modeSpec.mode) {
        SidebarMode.Full -> if (isTextOverflowing(textHasVisualOverflow)) text else null
        SidebarMode.Compact -> text
        else -> null
    }
    // SidebarItemTooltip composes nothing in Hidden mode, so the item itself disappears there as
    // well.
    SidebarItemTooltip(text = tooltipText) {
        sidebarItemWithTooltipContent(
            modifier = modifier,
            icon = icon,
            text = text,
            textHasVisualOverflow = textHasVisualOverflow,
        )
    }
}

private fun setSeparatorText(textState: MutableState<String>, text: String) {
    textState.value = text
}

/**
 * Divider with an optional label that expands below it; the label is shown only for non-null text
 * in Full mode.
 */
@Composable
private fun SidebarSeparator(
    text: String?,
    modifier: Modifier = Modifier,
) {
    val modeSpec = LocalSidebarModeSpec.current
    // Holds the last non-null text: when text turns null the state keeps its old value, so the
    // shrinking label still shows its previous words during the exit animation instead of going
    // blank.
    val textState: MutableState<String> = remember { mutableStateOf(text.orEmpty()) }
    val isFullMode = modeSpec.mode == SidebarMode.Full
    Column(
        modifier = modifier.padding(SidebarSeparatorPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The divider line is drawn in every mode; only the label below it animates.
        SidebarSeparator()
        // The label grows from its top edge, so it unfolds downward from the divider.
        VerticalExpandShrink(
            text != null && isFullMode,
            modeSpec.animated,
            Modifier.fillMaxWidth(),
            Alignment.Top,
        ) {
            separatorContent(textState)
        }
    }

    // The effect runs after composition, so a changed text reaches the label one frame later, and
    // a null text leaves the stored text untouched.
    LaunchedEffect(text) {
        if (text != null) {
            setSeparatorText(textState, text)
        }
    }
}

/**
 * Plain divider; the ThemeColor default is resolved through its current value at composition time.
 */
@Composable
private fun SidebarSeparator(
    modifier: Modifier = Modifier,
    color: ThemeColor = CrystalPalette.General.secondaryBorder,
) {
    Divider(
        modifier = modifier,
        color = color.current,
    )
}

@Composable
private fun SettingsSidebarItem(selfUpdateViewModel: SelfUpdateViewModel, mainMenuViewModel: MainMenuViewModel) {
  val modeSpec = LocalSidebarModeSpec.current
  // Shared open flag: MainMenu toggles it, and SettingsSidebarItemContent reads it to render the
  // anchor as expanded.
  val expandedState = remember { mutableStateOf(false) }
  // The menu's anchor is the account entry built by SettingsSidebarItemContent, which receives the
  // menu metadata from MainMenu.
  MainMenu(
    callbacks = rememberStandardMainMenuCallbacks(selfUpdateViewModel, mainMenuViewModel),
    expanded = expandedState,
    anchor = { metadata ->
      SettingsSidebarItemContent(modeSpec, expandedState, selfUpdateViewModel, metadata)
    },
  )
}

/**
 * Resolves the active account from the account manager local and collects self-update state, which
 * the anchors pass into MainMenuMetadata.
 */
@Composable
private fun AccountSidebarItem(selfUpdateViewModel: SelfUpdateViewModel, onOverflow: (Boolean) -> Unit) {
  val accountManager = localAccountManager.current
  val account = accountManager.getActiveAccount()
  // collectAsState recomposes the anchor whenever the self-update state emits.
  val appUpdates by selfUpdateViewModel.state.collectAsState()
  AccountAnchorContentFactory(account, appUpdates, onOverflow)
}

/**
 * Dispatches on the account kind to the matching anchor; both JetBrains authenticating and
 * anonymous accounts share one composable, told apart by a boolean.
 */
@VisibleForTesting
@Composable
fun AccountAnchorContentFactory(
  account: Account,
  appUpdates: SelfUpdateViewState,
  onTextOverflow: (Boolean) -> Unit
) {
  when (account) {
    is Account.ExpiredEnterprise -> ExpiredEnterpriseAccountAnchorContent(account, appUpdates, onTextOverflow)
    is Account.Enterprise -> EnterpriseAccountAnchorContent(account, appUpdates, onTextOverflow)
    is Account.EnterpriseAuthenticating -> AuthenticatingEnterpriseAccountAnchorContent(account, appUpdates, onTextOverflow)
    is Account.JetBrains -> AuthenticatedAccountAnchorContent(account, appUpdates, onTextOverflow)
    is Account.JetBrainsAuthenticating, is Account.JetBrainsAnonymous ->
      AnonymousAccountAnchorContent(account is Account.JetBrainsAuthenticating, appUpdates, onTextOverflow)
  }
}

/**
 * Anchor for a JetBrains account that is not signed in: the account icon, a "Settings" label and a
 * "Log in" badge.
 */
@Composable
private fun AnonymousAccountAnchorContent(browserLogin: Boolean, appUpdates: SelfUpdateViewState, onTextOverflow: (Boolean) -> Unit) {
  val modeSpec = LocalSidebarModeSpec.current
  val i18n = localI18n.current
  // Starts as true, so the badge's alpha starts at 0 and it stays invisible until the first layout
  // reports that it fits, rather than flashing clipped.
  val loginBadgeHasVisualOverflow = remember {
    mutableStateOf(true)
  }
  // The login badge stays hidden while it overflows its space.
  val loginBadgeAlpha = animateFloatAsState(
    if (loginBadgeHasVisualOverflow.value) 0F else LocalContentAlpha.current,
    if (modeSpec.animated) fastTween() else snap()
  )
  // Rebuilds the account variant from the boolean so AccountAnchorIcon receives the matching kind.
  val account = if (browserLogin) Account.JetBrainsAuthenticating else Account.JetBrainsAnonymous
  AnchorContentLayout(
    Modifier.testTag("JB_ANONYMOUS_MENU_ANCHOR"),
    icon = { size -> AnonymousAccountIcon(appUpdates, browserLogin, account, size) },
    text = { AnonymousAccountText(i18n, onTextOverflow, loginBadgeAlpha, loginBadgeHasVisualOverflow) }
  )
}

/**
 * Anchor for a signed-in JetBrains account: its icon inside a menu anchor and its name as the
 * label.
 */
@Composable
private fun AuthenticatedAccountAnchorContent(account: Account.JetBrains, appUpdates: SelfUpdateViewState, onTextOverflow: (Boolean) -> Unit) {
  val name = account.name

  AnchorContentLayout(
    Modifier.testTag("JB_AUTHENTICATED_MENU_ANCHOR"),
    icon = { size -> AuthenticatedAccountIcon(appUpdates, account, size) },
    text = { AuthenticatedAccountText(name, onTextOverflow) }
  )
}

/**
 * Anchor for an expired enterprise account: the account icon, then the account name over the
 * company name. onTextOverflow receives true while either line is truncated and false otherwise.
 */
@Composable
private fun ExpiredEnterpriseAccountAnchorContent(
    account: Account.ExpiredEnterprise,
    appUpdates: SelfUpdateViewState,
    onTextOverflow: (Boolean) -> Unit,
) {
    val i18n: I18n = localI18n.current
    // Each of the two text lines writes its own flag after layout; they are merged below before
    // reaching the caller.
    val nameHasOverflow = remember { mutableStateOf(false) }
    val companyHasOverflow = remember { mutableStateOf(false) }
    val companyName = account.companyName
    // Keyed on the combined value, so the callback fires once per change.
    val anyOverflow = nameHasOverflow.value || companyHasOverflow.value
    // Example: the name truncates while the company fits, so anyOverflow becomes true and the
    // callback fires once with true; if the company then truncates too, the key stays true and
    // nothing fires; the first run reports false.
    LaunchedEffect(anyOverflow) {
        onTextOverflow(anyOverflow)
    }
    AnchorContentLayout(
        modifier = Modifier.testTag("ENTERPRISE_EXPIRED_MENU_ANCHOR"),
        icon = { size -> ExpiredEnterpriseMenuAnchor(companyName, account, appUpdates, size) },
        text = { ExpiredEnterpriseDescription(companyName, companyHasOverflow, account.name, i18n, nameHasOverflow) }
    )
}

/**
 * Same two-line anchor for an active enterprise account, always wrapped in the menu anchor.
 */
@Composable
private fun EnterpriseAccountAnchorContent(
    account: Account.Enterprise,
    appUpdates: SelfUpdateViewState,
    onTextOverflow: (Boolean) -> Unit,
) {
    // Same two-flag merge as the expired variant, keyed on the combined value so the caller hears
    // only changes.
    val nameHasOverflow = remember { mutableStateOf(false) }
    val companyHasOverflow = remember { mutableStateOf(false) }
    val anyOverflow = nameHasOverflow.value || companyHasOverflow.value
    LaunchedEffect(anyOverflow) {
        onTextOverflow(anyOverflow)
    }
    AnchorContentLayout(
        modifier = Modifier.testTag("ENTERPRISE_AUTHENTICATED_MENU_ANCHOR"),
        icon = { size -> EnterpriseMenuAnchor(appUpdates, account, size) },
        text = { EnterpriseDescription(account.companyName, companyHasOverflow, account.name, nameHasOverflow) }
    )
}

/**
 * Anchor while an enterprise sign-in runs: the account icon without a menu anchor wrapper, and a
 * localized "Signing in…" line in place of the name, above the company name.
 */
@Composable
private fun AuthenticatingEnterpriseAccountAnchorContent(
    account: Account.EnterpriseAuthenticating,
    appUpdates: SelfUpdateViewState,
    onTextOverflow: (Boolean) -> Unit
) {
    val i18n: I18n = localI18n.current
    val nameHasOverflow = remember { mutableStateOf(false) }
    val companyHasOverflow = remember { mutableStateOf(false) }
    val anyOverflow = nameHasOverflow.value || companyHasOverflow.value
    LaunchedEffect(anyOverflow) {
        onTextOverflow(anyOverflow)
    }
    AnchorContentLayout(
        modifier = Modifier.testTag("ENTERPRISE_AUTHENTICATING_MENU_ANCHOR"),
        icon = { size -> AuthenticatingEnterpriseIcon(account, size) },
        text = {
            withCompanyName(
                companyName = account.companyName,
                onOverflow = { companyHasOverflow.value = it }
            ) {
                TextWithOverflow(
                    i18n.tr("Signing in…"),
                    Modifier.testTag("page_sidebar_sign_in_in_progress"),
                    LocalSidebarItemTextColor.current,
                    onOverflow = { nameHasOverflow.value = it },
                )
            }
        }
    )
}

@Composable
private fun ExpiredEnterpriseIcon(account: Account.ExpiredEnterprise, size: Dp) {
    AccountAnchorIcon(account, size)
}

/**
 * Without a company name only the plain icon is drawn; with one, it is wrapped in MainMenuAnchor
 * whose metadata sets the second flag to true, unlike the other anchors in this file.
 */
@Composable
private fun ExpiredEnterpriseMenuAnchor(
    companyName: String?,
    account: Account.ExpiredEnterprise,
    appUpdates: SelfUpdateViewState,
    size: Dp,
) {
    if (companyName == null) {
        AccountAnchorIcon(account, size)
    } else {
        MainMenuAnchor(
            MainMenuMetadata(appUpdates, true, false),
        ) {
            ExpiredEnterpriseIcon(account, size)
        }
    }
}

@Composable
private fun ExpiredEnterpriseNameText(name: String?, i18n: I18n, nameHasOverflow: MutableState<Boolean>) {
    TextWithOverflow(
        name ?: i18n.tr("Access token expired"),
        Modifier.testTag("ENTERPRISE_EXPIRED_MENU_ANCHOR_TEXT"),
        LocalSidebarItemTextColor.current,
    ) { hasOverflow ->
        nameHasOverflow.value = hasOverflow
    }
}

@Composable
private fun ExpiredEnterpriseDescription(
    companyName: String?,
    companyHasOverflow: MutableState<Boolean>,
    name: String?,
    i18n: I18n,
    nameHasOverflow: MutableState<Boolean>,
) {
    withCompanyName(
        companyName = companyName,
        textModifier = Modifier.testTag("ENTERPRISE_EXPIRED_MENU_ANCHOR_DESCRIPTION_TEXT"),
        onOverflow = { companyHasOverflow.value = it },
    ) {
        ExpiredEnterpriseNameText(name, i18n, nameHasOverflow)
    }
}

@Composable
private fun EnterpriseMenuAnchor(
    appUpdates: SelfUpdateViewState,
    account: Account.Enterprise,
    size: Dp,
) {
    MainMenuAnchor(
        MainMenuMetadata(appUpdates, false, false),
    ) {
        EnterpriseIcon(account, size)
    }
}

@Composable
private fun EnterpriseNameText(name: String, nameHasOverflow: MutableState<Boolean>) {
    TextWithOverflow(
        name,
        Modifier.testTag("ENTERPRISE_AUTHENTICATED_MENU_ANCHOR_TEXT"),
        LocalSidebarItemTextColor.current,
    ) { hasOverflow ->
        nameHasOverflow.value = hasOverflow
    }
}

@Composable
private fun EnterpriseDescription(
    companyName: String?,
    companyHasOverflow: MutableState<Boolean>,
    name: String,
    nameHasOverflow: MutableState<Boolean>,
) {
    withCompanyName(
        companyName = companyName,
        textModifier = Modifier.testTag("ENTERPRISE_AUTHENTICATED_MENU_ANCHOR_DESCRIPTION_TEXT"),
        onOverflow = { companyHasOverflow.value = it },
    ) {
        EnterpriseNameText(name, nameHasOverflow)
    }
}

@Composable
private fun AuthenticatingEnterpriseIcon(account: Account.EnterpriseAuthenticating, size: Dp) {
    AccountAnchorIcon(account, size)
}

@Composable
private fun withCompanyName(
    companyName: String?,
    modifier: Modifier = Modifier,
    textModifier: Modifier = Modifier,
    onOverflow: (Boolean) -> Unit,
    content: @Composable () -> Unit
) {
    // With no company name only content is composed, with no column, and onOverflow is never
    // called, so the caller's company flag keeps its last value, false at first.
    if (companyName == null) return content()

    val sidebarModeSpec = LocalSidebarModeSpec.current
    val tertiaryTextColor = CrystalPalette.General.tertiaryText.current
    // The caption's alpha is multiplied by the label color's alpha so it fades together with the
    // labels; example: tertiary alpha 0.6 times label alpha 0 in Compact gives 0, times 1 in Full
    // gives 0.6.
    val tertiaryTextColorWithParentAlpha = tertiaryTextColor.copy(
        alpha = tertiaryTextColor.alpha * LocalSidebarItemTextColor.current.alpha
    )

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        content()
        // The company name is only shown while the sidebar is fully expanded
        VerticalExpandShrink(
            visible = sidebarModeSpec.mode == SidebarMode.Full,
            animated = sidebarModeSpec.animated,
            modifier = Modifier.fillMaxWidth()
        ) {
            // One line with an ellipsis, so any truncation shows up as hasVisualOverflow, which
            // onTextLayout reports after every layout.
            Text(
                modifier = textModifier,
                style = MaterialTheme.typography.caption,
                text = companyName,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = tertiaryTextColorWithParentAlpha,
                onTextLayout = { onOverflow(it.hasVisualOverflow) }
            )
        }
    }
}

@Composable
private fun AnchorContentLayout(modifier: Modifier = Modifier, icon: @Composable (Dp) -> Unit, text: @Composable () -> Unit) {
    SpacedRow(SidebarItemGap, modifier) {
        icon(SidebarItemIconSize)
        text()
    }
}

@Composable
private fun SidebarItemTooltip(text: String?, anchor: @Composable () -> Unit) {
    val sidebarModeSpec = LocalSidebarModeSpec.current
    // Nothing is drawn while the sidebar is hidden
    if (sidebarModeSpec.mode == SidebarMode.Hidden) return
    // The compact tooltip style is applied only in Compact mode; Full mode keeps the inherited
    // style.
    withCompactSidebarItemTooltipStyle(enabled = sidebarModeSpec.mode == SidebarMode.Compact) {
        // A null text shows no tooltip.
        TooltipArea(
            modifier = Modifier.testTag("page_sidebar_open_item_tooltip"),
            tooltip = text?.let {
                {
                    Text(
                        modifier = Modifier.testTag("page_sidebar_tooltip_text"),
                        text = it,
                        color = CrystalPalette.General.tertiaryText.current,
                        maxLines = 1
                    )
                }
            },
            anchor = anchor
        )
    }
}

/**
 * Spacing between list entries and footer entries, also used as the footer's top padding.
 */
private val SidebarGap = 1.unit

@Composable
private fun BoxScope.MainWindowSidebarIsland(
  modeSpec: SidebarModeSpec,
  sidebarItemTextColor: State<Color>,
  layoutDirection: LayoutDirection,
  i18n: I18n,
  listViewModel: ProvidersListViewModel,
  selfUpdateViewModel: SelfUpdateViewModel,
  mainMenuViewModel: MainMenuViewModel,
) {
  // Everything below reads the mode and the current animated label color from these locals.
  CompositionLocalProvider(
    LocalSidebarModeSpec provides modeSpec,
    LocalSidebarItemTextColor provides sidebarItemTextColor.value
  ) {
    Column(
      modifier = Modifier,
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      // The island's default padding is resolved for the layout direction, so start and end swap
      // in right-to-left layouts.
      val startPadding = defaultIslandPadding.calculateStartPadding(layoutDirection)
      val topPadding = defaultIslandPadding.calculateTopPadding()
      val endPadding = defaultIslandPadding.calculateEndPadding(layoutDirection)
      val bottomPadding = defaultIslandPadding.calculateBottomPadding()
      // Weight 1 gives the list all height the footer leaves over, so the footer keeps its natural
      // height at the bottom.
      Box(modifier = Modifier.weight(1f)) {
        val scrollState = rememberScrollState()
        val scrollbarAdapter = rememberScrollbarAdapter(scrollState)
        // Heights in pixels, written by the layout callbacks; both start at Float.MIN_VALUE, so
        // they compare equal and no blinker shows before the first measurement.
        val scrollableHeight = remember { mutableStateOf(Float.MIN_VALUE) }
        val scrollableContentHeight = remember { mutableStateOf(Float.MIN_VALUE) }

        // Example: viewport 400 px and content 600 px means the list can scroll, so blinkers are
        // allowed.
        val displayBlinkers = scrollableContentHeight.value > scrollableHeight.value
        // Shown while content remains below the viewport: 400 + 150 scrolled = 550 < 600 shows it;
        // at 200 scrolled, 600 is not less than 600, so it hides.
        val displayBottomBlinker =
          displayBlinkers && (scrollableHeight.value + scrollState.value) < scrollableContentHeight.value

        VerticalScrollable(
          scrollbarAdapter = scrollbarAdapter,
          modifier = Modifier
            .fillMaxHeight()
            .onGloballyPositioned {
              // Records the viewport height of the scrollable area.
              scrollableHeight.updateScrollableHeight(it)
            }
        ) {
          SidebarScrollContent(
            scrollState = scrollState,
            startPadding = startPadding,
            topPadding = topPadding,
            endPadding = endPadding,
            scrollableContentHeight = scrollableContentHeight,
            i18n = i18n,
            listViewModel = listViewModel
          )
        }

        // Padded like the list so the text centers over the entries.
        DynamicBottomBlinker(
          visible = displayBottomBlinker,
          modifier = Modifier.padding(start = startPadding, end = endPadding)
        )
      }

      // Self-update and main menu stay below the scrollable area.
      SpacedColumn(
        spacing = SidebarGap,
        modifier = Modifier
          .padding(startPadding, SidebarGap, endPadding, bottomPadding)
          .clipToBounds()
      ) {
        // The scope argument is passed through; the footer currently composes only the settings
        // entry.
        SidebarSelfUpdateAndMenu(
          selfUpdateViewModel = selfUpdateViewModel,
          mainMenuViewModel = mainMenuViewModel,
          scope = this
        )
      }
    }
  }
}

/**
 * Icon size shared by list entries and account anchors.
 */
private val SidebarItemIconSize = 2.unit

/**
 * Gap between an icon and its label, shared by list entries and account anchors.
 */
private val SidebarItemGap = 1.unit

// Icon followed by the item's text; the text is shifted by a gap only when an icon precedes it.
@Composable
private fun sidebarItemWithTooltipContent(
    text: String,
    modifier: Modifier,
    icon: @Composable (Dp) -> Boolean,
    textHasVisualOverflow: MutableState<Boolean>,
) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // The icon slot draws inside the row and returns whether it drew anything.
        val precededByIcon = icon(SidebarItemIconSize)
        SidebarItemText(
            text,
            if (precededByIcon) Modifier.padding(start = SidebarItemGap) else Modifier,
        ) { textHasVisualOverflow.value = it }
    }
}

// Separator label that shows its full text in a tooltip when it doesn't fit.
@Composable
private fun AnimatedVisibilityScope.separatorContent(textState: State<String>) {
    // Local truncation flag of the label, set after its layout.
    var textHasVisualOverflow by remember { mutableStateOf(false) }
    // The tooltip shows the full label only while the label is truncated; null means no tooltip.
    TooltipArea(if (textHasVisualOverflow) textState.value else null) {
        TextWithOverflow(
            textState.value,
            Modifier.padding(top = 1.unit),
            CrystalPalette.General.secondaryText.current,
        ) { textHasVisualOverflow = it }
    }
}

// Settings anchor icon, visible only while the sidebar is in full mode.
@Composable
private fun settingsModeIcon(
    modeSpec: SidebarModeSpec,
    iconModifier: Modifier
) {
    // Fades and slides the select icon horizontally in and out as the mode changes.
    HorizontalExpandShrink(
        visible = modeSpec.mode == SidebarMode.Full,
        animated = modeSpec.animated,
        content = {
            SelectAnchorIcon(iconModifier)
        }
    )
}

@Composable
private fun AuthenticatedAccountIcon(appUpdates: SelfUpdateViewState, account: Account.JetBrains, size: Dp) {
  MainMenuAnchor(MainMenuMetadata(appUpdates, false, false)) {
    AccountAnchorIcon(account, size)
  }
}

/**
 * Row of the "Settings" label and the "Log in" badge, aligned on their text baselines.
 */
@Composable
private fun AnonymousAccountText(
  i18n: I18n,
  onTextOverflow: (Boolean) -> Unit,
  loginBadgeAlpha: State<Float>,
  loginBadgeHasVisualOverflow: MutableState<Boolean>,
) {
  SpacedRow(spacing = 0.75.unit) {
    // Only the label's truncation goes to onTextOverflow; the badge's is tracked separately and
    // only hides it.
    TextWithOverflow(
      i18n.tr("Settings"),
      modifier = Modifier.alignByBaseline().testTag("JB_ANONYMOUS_MENU_ANCHOR_TEXT"),
      color = LocalSidebarItemTextColor.current,
      onOverflow = onTextOverflow,
    )

    // Read once so the alpha modifier and the accessibility check use the same frame's value.
    val loginBadgeAlphaValue = loginBadgeAlpha.value
    Box(
      modifier = Modifier.alignByBaseline()
        .alpha(loginBadgeAlphaValue)
        .let {
          // A fully transparent badge is hidden from accessibility services
          if (loginBadgeAlphaValue == 0f) {
            it.semantics(mergeDescendants = false) {
              hideFromAccessibility()
            }
          } else {
            it
          }
        }
        .background(color = CrystalPalette.Blues.primaryAccent.current, shape = RoundedCornerShape(50))
        .heightIn(min = 15.dp)
        .padding(
          start = 0.75.unit,
          top = 0.dp,
          end = 0.75.unit,
          bottom = 1.dp,
        ),
      contentAlignment = Alignment.Center,
    ) {
      // Clipped rather than ellipsized; when it overflows, the flag turns the badge's alpha target
      // to 0, so a clipped badge is never seen.
      TextWithOverflow(
        text = i18n.tr("Log in"),
        modifier = Modifier.testTag("JB_ANONYMOUS_MENU_ANCHOR_BADGE_TEXT"),
        color = CrystalPalette.Grays.white93,
        overflow = TextOverflow.Clip,
        style = MaterialTheme.typography.body3,
        onOverflow = { hasOverflow -> loginBadgeHasVisualOverflow.value = hasOverflow },
      )
    }
  }
}

@Composable
private fun AnonymousAccountIcon(appUpdates: SelfUpdateViewState, browserLogin: Boolean, account: Account, size: Dp) {
  MainMenuAnchor(MainMenuMetadata(appUpdates, false, false)) {
    AccountAnchorIcon(account, size)
  }
}

@Composable
private fun AuthenticatedAccountText(name: String, onTextOverflow: (Boolean) -> Unit) {
  TextWithOverflow(
    text = name,
    modifier = Modifier.testTag("JB_AUTHENTICATED_MENU_ANCHOR_TEXT"),
    color = LocalSidebarItemTextColor.current,
    onOverflow = onTextOverflow,
  )
}

@Composable
private fun EnterpriseIcon(account: Account.Enterprise, size: Dp) {
    AccountAnchorIcon(account, size)
}

@Composable
private fun Modifier.sidebarItemNavigation(screen: Screen): Modifier {
  val indicationFactory: Indication? = LocalIndication.current

  val navigator: Navigator = LocalNavigator.current
  // Collects the navigator's current screen, so moving to another screen recomposes the items and
  // moves the highlight.
  val currentScreen: Screen by navigator.current.collectAsState()
  return cursor(PointerIcon.Hand)
    .let {
      // The item of the current screen gets the filled indication's background permanently.
      if (currentScreen.id == screen.id) {
        // The permanent highlight works only when the provided indication is a
        // FilledIndicationFactory; any other indication leaves the current entry without
        // background.
        val filledIndication = indicationFactory as? FilledIndicationFactory
        if (filledIndication == null) it
        else it.background(
          color = filledIndication.backgroundColor,
          shape = RoundedCornerShape(filledIndication.cornerRadius)
        )
      } else it
    }.clickable(
    interactionSource = remember { MutableInteractionSource() },
    indication = indicationFactory,
    onClick = remember(navigator, screen) { { navigator.navigate(screen) } })
}

@Composable
private fun Modifier.sidebarItemContainer(): Modifier {
  val sharedState: SidebarModeSpec = LocalSidebarModeSpec.current
  val padding by animatePaddingAsState(
    targetValue = if (sharedState.mode == SidebarMode.Full) FullSidebarItemPadding else CompactSidebarItemPadding,
    animationSpec = if (sharedState.animated) sidebarAnimationSpec() else snap()
  )
  return fillMaxWidth().padding(padding)
}

/**
 * Also used as the settings anchor's padding in SettingsSidebarItemContent, whatever the mode.
 */
private val FullSidebarItemPadding = PaddingValues(0.75.unit)

private val CompactSidebarItemPadding = PaddingValues(0.75.unit)

private val CompactSidebarItemTooltipCornerRadius = 1.unit

private val CompactSidebarItemTooltipMinHeight = 4.unit

/**
 * Compact tooltips are placed relative to the item's bounds rather than the cursor, shifted 8
 * units along the x axis.
 */
@OptIn(ExperimentalFoundationApi::class)
private val CompactSidebarItemTooltipPlacement =
    TooltipPlacement.ComponentRect(
        anchor = Alignment.TopCenter,
        alignment = Alignment.CenterEnd,
        offset = DpOffset(8.unit, 0.unit)
    )

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun withCompactSidebarItemTooltipStyle(enabled: Boolean = true, content: @Composable () -> Unit) {
    val style = if (enabled) {
        LocalTooltipStyle.current.copy(
            cornerRadius = CompactSidebarItemTooltipCornerRadius,
            minHeight = CompactSidebarItemTooltipMinHeight,
            placement = CompactSidebarItemTooltipPlacement
        )
    } else {
        LocalTooltipStyle.current
    }
    CompositionLocalProvider(LocalTooltipStyle provides style, content)
}

@Composable
@OptIn(ExperimentalFoundationApi::class)
fun MainWindowSidebarButton(
    modifier: Modifier = Modifier,
    indication: Indication? = LocalIndication.current,
    onClick: () -> Unit,
) {
    val i18n = LocalI18n.current
    val headerBridge = LocalNativeWindowHeaderBridge.current
    val sidebarMode = MainSidebarStateEntity.singleOrNull()?.mode ?: SidebarMode.default
    val isSidebarExpanded = sidebarMode == SidebarMode.Full
    // Only Full counts as expanded; any other mode gets the "Expand sidebar" text.
    val tooltipText =
        if (isSidebarExpanded) i18n.tr("Collapse sidebar")
        else i18n.tr("Expand sidebar")
    // With a native window header bridge present, the modifier is passed through
    // interceptPointerEventsLocally with it; without one it is used unchanged.
    val buttonModifier = modifier.let { current ->
        headerBridge?.let { current.interceptPointerEventsLocally(it) } ?: current
    }

    // The tooltip follows the cursor, one unit to its side.
    TooltipArea(
        tooltipText,
        modifier = buttonModifier,
        tooltipPlacement = TooltipPlacement.CursorPoint(DpOffset(1.unit, 0.unit))
    ) {
        // The tooltip text also serves as the content description, and the button shows as
        // selected while the sidebar is expanded.
        SidebarIconButton(
            contentDescription = tooltipText,
            indication = indication,
            isSelected = isSidebarExpanded,
            onClick = onClick
        ) {
            // The icon shape follows the expanded state, sized from SIDEBAR_ITEM_ICON_SIZE in
            // units.
            SidebarToggleMorphingIcon(
                uncollapse = isSidebarExpanded,
                color = Color.White,
                modifier = Modifier.size(SIDEBAR_ITEM_ICON_SIZE.unit)
            )
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun VerticalExpandShrink(
    visible: Boolean,
    animated: Boolean,
    modifier: Modifier = Modifier,
    direction: Alignment.Vertical = Alignment.Bottom,
    content: @Composable (AnimatedVisibilityScope.() -> Unit)
) {
    // Two specs are needed because the fade animates a Float and the size change animates an
    // IntSize; with animated false both snap, so visibility changes at once.
    val animationSpec: FiniteAnimationSpec<Float> = if (animated) sidebarAnimationSpec() else snap()
    val animationIntSpec: FiniteAnimationSpec<IntSize> = if (animated) sidebarAnimationSpec() else snap()
    FadeInOut(
        visible = visible,
        modifier = modifier,
        enter = fadeIn(animationSpec) + expandVertically(animationIntSpec, direction),
        exit = fadeOut(animationSpec) + shrinkVertically(animationIntSpec, direction),
        content = content,
    )
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun HorizontalExpandShrink(
    visible: Boolean,
    animated: Boolean,
    content: @Composable (AnimatedVisibilityScope.() -> Unit)
) {
    val animationSpec: FiniteAnimationSpec<Float> = if (animated) sidebarAnimationSpec() else snap()
    val animationIntSpec: FiniteAnimationSpec<IntSize> = if (animated) sidebarAnimationSpec() else snap()
    FadeInOut(
        visible = visible,
        enter = fadeIn(animationSpec) + expandHorizontally(animationIntSpec),
        exit = fadeOut(animationSpec) + shrinkHorizontally(animationIntSpec),
        content = content
    )
}

// The scrollable list of navigation entries of the sidebar.
@Composable
private fun SidebarScrollContent(
  scrollState: ScrollState,
  startPadding: Dp,
  topPadding: Dp,
  endPadding: Dp,
  scrollableContentHeight: MutableState<Float>,
  i18n: I18n,
  listViewModel: ProvidersListViewModel,
) {
  // Needed to convert the top padding from Dp to pixels for the height comparison.
  val density = LocalDensity.current
  SpacedColumn(
    SidebarGap,
    Modifier
      .verticalScroll(scrollState)
      .padding(start = startPadding, top = topPadding, end = endPadding)
      .onGloballyPositioned {
        // The callback sits after the padding, so it measures the column without it; the top
        // padding is added back, e.g. 560 px plus 8 dp at density 2 gives 576 px to compare with
        // the viewport height.
        scrollableContentHeight.value = it.size.height.toFloat() + with(density) { topPadding.toPx() }
      }
  ) {

    // Recents is the first entry, before the entities that ask to follow it.
    SidebarItem(
      text = i18n.tr("Recents"),
      iconSource = GenericImageKeys.running.getUiImage(),
      screen = Screen.Recents
    )

    // Entities positioned after Recents are sorted by their text in plain string order, so the
    // order does not depend on how they are registered.
    SidebarItemEntity.entities(SidebarItemEntity.PositionToDisplay.AfterRecents).sortedBy { it.text }.forEach { entity ->
      SidebarItem(text = entity.text, iconSource = entity.iconSource, screen = Screen.RhizomeBacked(entity.screen))
    }

    SidebarSeparator()

    SidebarItem(
      text = i18n.tr("Tools"),
      iconSource = GenericImageKeys.local.getUiImage(),
      screen = Screen.Main
    )

    // The providers list is collected; the Connections separator and its entries appear only when
    // the list is non-empty.
    val listState by listViewModel.state.collectAsState()
    listState.takeIf { it.isNotEmpty() }?.let { providers ->
      SidebarSeparator(i18n.tr("Connections"))

      providers.forEach { provider ->
        SidebarItem(
          text = provider.description,
          iconSource = provider.icon?.uiImage,
          screen = Screen.GatewayProvider(provider.providerId)
        )
      }
    }

    SidebarSeparator()

    // Plugins is the last entry, after a plain separator.
    SidebarItem(
      text = i18n.tr("Plugins"),
      iconSource = GenericImageKeys.plugin.getUiImage(),
      screen = Screen.GatewayPlugins
    )
  }
}

// The footer below the scrollable list: the settings entry, which opens the main menu.
@Composable
private fun SidebarSelfUpdateAndMenu(selfUpdateViewModel: SelfUpdateViewModel, mainMenuViewModel: MainMenuViewModel, scope: ColumnScope) {
  // Only the settings entry is composed here.
  SettingsSidebarItem(selfUpdateViewModel, mainMenuViewModel)
}

private fun MutableState<Float>.updateScrollableHeight(coordinates: LayoutCoordinates) {
  // Stores the viewport height in pixels for the blinker computation.
  value = coordinates.size.height.toFloat()
}

// The settings entry's anchor: the account item, with a menu tooltip and compact styling.
@Composable
private fun SettingsSidebarItemContent(
    modeSpec: SidebarModeSpec,
    expandedState: MutableState<Boolean>,
    selfUpdateViewModel: SelfUpdateViewModel,
    menuMetadata: MainMenuMetadata,
) {
    // The outer provider makes this entry's tooltips follow the cursor; in Compact mode the inner
    // provider then replaces that placement with the component-relative compact one.
    val style = LocalTooltipStyle.current
    // Tooltips of this item follow the cursor, slightly above it.
    CompositionLocalProvider(
        LocalTooltipStyle provides style.copy(
            placement = TooltipPlacement.CursorPoint(offset = DpOffset(0.unit, (-4).unit)),
        )
    ) {
        withCompactSidebarItemTooltipStyle(enabled = modeSpec.mode == SidebarMode.Compact) {
            // Set from the account text's truncation, so the main menu anchor tooltip is enabled
            // only while that text is cut off.
            var textHasOverflow by remember { mutableStateOf(false) }
            withMainMenuAnchorTooltip(
                menuMetadata = menuMetadata,
                enabled = textHasOverflow,
            ) {
                // The anchor shows as expanded while the menu is open and uses the Full entry
                // padding in every mode, with the select icon only in Full mode.
                SelectAnchor(
                    expanded = expandedState.value,
                    padding = FullSidebarItemPadding,
                    icon = { modifier -> settingsModeIcon(modeSpec, modifier) },
                ) {
                    AccountSidebarItem(
                        selfUpdateViewModel = selfUpdateViewModel,
                        onOverflow = remember {
                            { overflow: Boolean ->
                                textHasOverflow = overflow
                            }
                        },
                    )
                }
            }
        }
    }
}
