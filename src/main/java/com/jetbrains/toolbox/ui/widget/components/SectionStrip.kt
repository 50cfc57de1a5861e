/*
 * Draws a strip of section tabs with a "+" button whose dropdown lists the hidden sections.
 * SectionStrip lays out a scrollable SectionTabRow and the TabRowMenu. Each SectionTab reports its
 * pixel range in scroll-content coordinates into a map owned by SectionTabRow, and scrollToActive
 * reads that map to animate the active tab into view. A secondary click on a tab opens a context
 * menu built from WidgetSectionMenu, and key events on a tab are matched against the hotkeys of
 * the same menu items. Both menus use an AnimatedClosableManager built with a callback that runs
 * the chosen result, and their items pass that result (a section id or an action lambda) to close.
 */
package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CursorDropdownMenu
import androidx.compose.material.DropdownMenu
import androidx.compose.material.LocalElevationOverlay
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import com.jetbrains.app.desktop.compose.input.matches
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.actions.Action
import com.jetbrains.toolbox.platform.actions.ActionItem
import com.jetbrains.toolbox.platform.actions.ActionPerform
import com.jetbrains.toolbox.platform.actions.ActionPerformer
import com.jetbrains.toolbox.platform.actions.ActionPresentation
import com.jetbrains.toolbox.platform.actions.context.ActionContext
import com.jetbrains.toolbox.platform.actions.rhizome.ActionEntity
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.rhizome.ui.DatabaseEffect
import com.jetbrains.toolbox.rhizome.ui.LocalRhizomeContext
import com.jetbrains.toolbox.ui.AnimatedClosableManager
import com.jetbrains.toolbox.ui.LocalActionContext
import com.jetbrains.toolbox.ui.LocalActionScope
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.actions.DirectShortcutResolver
import com.jetbrains.toolbox.ui.actions.LocalDirectShortcutResolver
import com.jetbrains.toolbox.ui.actions.UIDataKeys
import com.jetbrains.toolbox.ui.actions.WidgetSectionMenu
import com.jetbrains.toolbox.ui.components.MenuItemWithHotkey
import com.jetbrains.toolbox.ui.components.tabstrip.IconTab
import com.jetbrains.toolbox.ui.components.tabstrip.Tab
import com.jetbrains.toolbox.ui.components.tabstrip.TabRow
import com.jetbrains.toolbox.ui.components.tabstrip.tabCornerRadius
import com.jetbrains.toolbox.ui.components.tabstrip.tabHeight
import com.jetbrains.toolbox.ui.components.tabstrip.tabRowGap
import com.jetbrains.toolbox.ui.widget.model.SectionId
import com.jetbrains.toolbox.ui.widget.registry.WidgetSectionEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.jetbrains.crystal.DropdownElevationOverlay
import org.jetbrains.crystal.Item
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuSeparator
import org.jetbrains.crystal.ScrollableDropdownContent
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.decorations.onSecondaryClick
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.LocalMenuStyle
import org.jetbrains.crystal.theme.MenuStyle
import org.jetbrains.crystal.theme.WithContentColor
import kotlin.coroutines.CoroutineContext
import kotlin.math.roundToInt

/**
 * Height above which the hidden-sections list scrolls inside ScrollableDropdownContent.
 */
private val TabMenuMaxHeight = 500.dp
private val TabMenuContentPadding = PaddingValues(horizontal = 1.25.unit, vertical = 0.25.unit)
/**
 * Shifts the dropdown half a unit down from its anchor, with no horizontal shift.
 */
private val TabMenuDefaultOffset: DpOffset = DpOffset(0.unit, 0.5.unit)
/**
 * Focusable, so the popup takes keyboard focus; it is dismissed by back press or by a click
 * outside.
 */
private val TabMenuProperties = PopupProperties(focusable = true, dismissOnBackPress = true, dismissOnClickOutside = true)

/**
 * Short ease-in-out curve for the animated scroll that brings the active tab into view.
 */
private val TabScrollAnimation = tween<Float>(durationMillis = 120, easing = EaseInOut)

/**
 * Evaluated once at initialization; macOS gets "secondary click" wording because the gesture is
 * not always a right button there.
 */
private val TabTooltipText: LocalizableString = if (Os.isMac()) {
    trl("Secondary click to hide")
} else {
    trl("Right-click to hide")
}

@Composable
fun SectionStrip(
    sections: List<SectionId>,
    hiddenSections: List<SectionId>,
    activeSectionId: SectionId?,
    modifier: Modifier = Modifier,
    onTabClick: (SectionId) -> Unit,
    onShowHiddenSection: (SectionId) -> Unit,
) {
    Row(modifier = modifier) {
        if (sections.isNotEmpty()) {
            // weight with fill = false lets the tab row shrink and scroll when space runs out but
            // not stretch, so the menu button sits right after the last tab; the gap exists only
            // when there are tabs.
            SectionTabRow(Modifier.weight(1f, fill = false), sections, activeSectionId, onTabClick)
            HSpacer(tabRowGap)
        }
        // Always called, but TabRowMenu returns early and draws nothing when no section is hidden.
        TabRowMenu(hiddenSections = hiddenSections, onShowHiddenSection = onShowHiddenSection)
    }
}

@Composable
private fun SectionTabRow(
    modifier: Modifier = Modifier,
    sections: List<SectionId>,
    activeSectionId: SectionId?,
    onTabClick: (SectionId) -> Unit,
) {
    val scrollState = rememberScrollState()
    // Root x of the visible viewport, handed to every tab so it can convert its root position into
    // content coordinates.
    var viewportLeftInRootPx by remember { mutableIntStateOf(0) }
    var viewportWidth by remember { mutableIntStateOf(0) }
    // Section id to pixel range in scroll-content coordinates; tabs add entries as they are
    // positioned and remove them when disposed.
    val tabBoundsByKey = remember { mutableStateMapOf<SectionId, IntRange>() }
    // Re-created when scrollState or sections change, so keyIndex refers to the current list; the
    // map and viewportWidth are read at call time, not captured.
    val scrollToActive = remember<suspend CoroutineScope.(SectionId?) -> Unit>(scrollState, sections) {
        scrollToActive@{ key ->
            if (key == null) return@scrollToActive
            val bounds: IntRange = tabBoundsByKey[key] ?: return@scrollToActive
            val vpWidth = viewportWidth
            // Example: scroll 100 and viewport width 300 show content 100..400; a tab at 150..380
            // returns here, while one at 350..450 falls through to scroll.
            if (bounds.first >= scrollState.value && bounds.last <= scrollState.value + vpWidth) {
                // Tab already fully visible — don't scroll.
                return@scrollToActive
            }
            val keyIndex: Int = sections.indexOfFirst { id ->
                id == key
            }
            // Example with viewport 300: tab 350..450 with next tab 450..550 gives 450 + 50 - 300
            // = 200, showing the tab and half its neighbour; with no measured next tab it gives
            // 450 - 300 = 150. Going left, a previous tab at 0..100 gives 50.
            val target = if (bounds.last > scrollState.value + vpWidth) {
                // Scroll so that the middle of the following tab reaches the right edge.
                val nextBounds: IntRange? = sections.getOrNull(keyIndex + 1)?.let { tabBoundsByKey[it] }
                if (nextBounds != null) {
                    nextBounds.first + (nextBounds.last - nextBounds.first) / 2 - vpWidth
                } else {
                    bounds.last - vpWidth
                }
            } else {
                // Scroll so that the middle of the preceding tab reaches the left edge.
                val prevBounds: IntRange? = sections.getOrNull(keyIndex - 1)?.let { tabBoundsByKey[it] }
                if (prevBounds != null) (prevBounds.first + prevBounds.last) / 2 else bounds.first
            }.coerceIn(0, scrollState.maxValue)
            scrollState.animateScrollTo(target, TabScrollAnimation)
        }
    }
    DatabaseEffect(activeSectionId, scrollToActive)
    // Keyed on nothing because it only writes state holders, so one lambda serves every layout
    // pass.
    val onPositioned = remember {
        { coords: LayoutCoordinates ->
            viewportLeftInRootPx = coords.positionInRoot().x.roundToInt()
            viewportWidth = coords.size.width
        }
    }
    Box(modifier = modifier.onGloballyPositioned(onPositioned)) {
        TabRow(Modifier.height(tabHeight).clip(RoundedCornerShape(tabCornerRadius)), scrollState) {
            sections.forEach { sectionId ->
                key(sectionId) {
                    // A null range removes the entry; SectionTab sends null on disposal so removed
                    // tabs leave no stale bounds for scrollToActive.
                    val onBoundsChanged: (IntRange?) -> Unit = remember(sectionId) {
                        { bounds: IntRange? ->
                            if (bounds != null) {
                                tabBoundsByKey[sectionId] = bounds
                            } else {
                                tabBoundsByKey.remove(sectionId)
                            }
                        }
                    }
                    val onClick = remember(onTabClick, sectionId) {
                        { onTabClick(sectionId) }
                    }
                    SectionTab(sectionId, sectionId == activeSectionId, scrollState, viewportLeftInRootPx, onBoundsChanged, onClick)
                } // key
            } // forEach
        } // TabRow
    } // Box
}

@Composable
private fun TabRowMenu(modifier: Modifier = Modifier, hiddenSections: List<SectionId>, onShowHiddenSection: (SectionId) -> Unit) {
    // Without hidden sections there is no anchor button at all.
    if (hiddenSections.isEmpty()) return
    val i18n: I18n = LocalI18n.current
    val onCloseWith = remember(onShowHiddenSection) {
        { idToShow: SectionId ->
            onShowHiddenSection(idToShow)
        }
    }
    val menuManager: AnimatedClosableManager<SectionId> = rememberAnimatedClosableManager(onCloseWith)
    Box(modifier = modifier) {
        // The same button opens and closes the list.
        TabDropdownAnchor(onClick = { ->
                menuManager.toggle()
            })
        withMenuStyle {
            val onDismissRequest = remember(menuManager) {
                { menuManager.close() }
            }
            DropdownMenu(
                expanded = menuManager.open,
                onDismissRequest = onDismissRequest,
                modifier = Modifier.menu(),
                offset = TabMenuDefaultOffset,
                properties = TabMenuProperties) {
                ScrollableDropdownContent(TabMenuMaxHeight) {
                    hiddenSections.forEach { hiddenId ->
                        key(hiddenId) {
                            // Falls back to the raw id string when no localized title is
                            // registered for the section.
                            val tabTitle: String = WidgetSectionEntity.titleFor(hiddenId)?.localize(i18n) ?: hiddenId.id
                            val item: MenuItem = MenuItem(tabTitle)
                            // Hands the id to the manager's close; the manager was built with
                            // onCloseWith, which calls onShowHiddenSection.
                            val onClick = remember(menuManager, hiddenId) {
                                { menuManager.close(hiddenId) }
                            }
                            Item(item, onClick)
                        } // key
                    } // forEach
                } // ScrollableDropdownContent
            } // DropdownMenu
        } // withMenuStyle
    } // Box
}

@Composable
private fun TabDropdownAnchor(modifier: Modifier = Modifier, onClick: () -> Unit) {
    IconTab(GenericImageKeys.add, modifier, CrystalPalette.General.tertiaryIcon.current, onClick = onClick)
}

@Composable
private fun SectionTab(
    sectionId: SectionId,
    selected: Boolean,
    scrollState: ScrollState,
    viewportLeftInRootPx: Int,
    onBoundsChanged: (IntRange?) -> Unit,
    onClick: () -> Unit,
) {
    val i18n: I18n = LocalI18n.current
    val actionScope: CoroutineScope = LocalActionScope.current
    val baseContext: ActionContext = LocalActionContext.current
    // Adds this tab's section id to the inherited action context so menu actions and hotkeys apply
    // to this tab.
    val tabCtx: ActionContext = baseContext.with(UIDataKeys.sectionId, sectionId)
    val rhizomeContext: CoroutineContext = LocalRhizomeContext.current
    val shortcutResolver: DirectShortcutResolver = LocalDirectShortcutResolver.current
    // Just invokes the lambda passed to close, which is how a chosen context-menu action gets run.
    val onCloseWith = remember {
        { performAction: () -> Unit ->
            performAction()
        }
    }
    val menuManager: AnimatedClosableManager<() -> Unit> = rememberAnimatedClosableManager(onCloseWith)
    Box {
        TooltipArea(
            tooltip = { Text(TabTooltipText.localize(i18n)) },
            delayMillis = 1_200) {
            // runBlocking on the rhizome context makes the handler wait for the lookup, and its
            // Boolean becomes the key handler's result, so the event counts as consumed only when
            // an enabled action ran.
            val onKeyEvent = remember(rhizomeContext, tabCtx, actionScope, shortcutResolver) {
                { event: KeyEvent ->
                    runBlocking(rhizomeContext) {
                        performSectionTabMenuAction(event, tabCtx, actionScope, shortcutResolver)
                    }
                }
            }
            // Example: scroll 120, tab root x 340, viewport left 300 gives leftInContent 160; a
            // width of 80 yields 160..240. Re-created when the viewport moves so stale offsets
            // aren't used.
            val boundsHandler = remember(scrollState, viewportLeftInRootPx, onBoundsChanged) {
                { coords: LayoutCoordinates ->
                    // Tab bounds in scrollable content coordinates rather than root coordinates.
                    val leftInContent = scrollState.value + coords.positionInRoot().x.roundToInt() - viewportLeftInRootPx
                    onBoundsChanged(IntRange(leftInContent, leftInContent + coords.size.width))
                }
            }
            Tab(
                selected,
                onClick,
                Modifier.onKeyEvent(onKeyEvent).onGloballyPositioned(boundsHandler).onSecondaryClick { menuManager.open() },
            ) {
                val title: LocalizableString? = WidgetSectionEntity.titleFor(sectionId)
                val tabTitle: String = title?.localize(i18n) ?: sectionId.id
                Text(tabTitle)
            }
        }
        val onDismissRequest = remember(menuManager) {
            { menuManager.close() }
        }
        // Passes the action lambda to close instead of running it directly, so it runs through
        // onCloseWith.
        val onHideTabRequest = remember(menuManager) {
            { performAction: () -> Unit ->
                menuManager.close(performAction)
            }
        }
        TabContextMenu(menuManager.open, sectionId, onDismissRequest, onHideTabRequest)
    }
    // Keyed on sectionId; on disposal it removes this tab's entry from the bounds map.
    DisposableEffect(sectionId) {
        onDispose { onBoundsChanged(null) }
    }
}

@Composable
private fun TabContextMenu(
    expanded: Boolean,
    sectionId: SectionId,
    onDismissRequest: () -> Unit,
    onHideTabRequest: (() -> Unit) -> Unit,
) {
    val i18n: I18n = LocalI18n.current
    val baseContext: ActionContext = LocalActionContext.current
    val actionScope: CoroutineScope = LocalActionScope.current
    val resolver: DirectShortcutResolver = LocalDirectShortcutResolver.current
    withMenuStyle {
        CursorDropdownMenu(expanded = expanded, onDismissRequest = onDismissRequest, modifier = Modifier.menu()) {
            val ctx: ActionContext = baseContext.with(UIDataKeys.sectionId, sectionId)
            // Separators are held back until a visible item follows, so runs of separators
            // collapse into one, those before hidden actions vanish, and a trailing one is
            // dropped.
            var pendingSeparator = false
            WidgetSectionMenu.items().forEach { menuItem ->
                when (menuItem) {
                    is ActionItem.Separator -> pendingSeparator = true
                    is ActionItem.Item -> {
                        // Items whose action id has no registered entity are skipped.
                        val action: Action? = ActionEntity.byId(menuItem.actionId)?.action
                        val perform: ActionPerform? = action?.present(ctx)
                        // Only a non-null action reaches here, so perform is non-null; disabled
                        // actions still render but do nothing on click.
                        if (action != null && perform !is ActionPerform.Hidden) {
                            if (pendingSeparator) {
                                Item(MenuSeparator(), {})
                                pendingSeparator = false
                            }
                            // Uses the presentation from present when it has one, else the
                            // action's default.
                            val presentation: ActionPresentation = perform?.presentation ?: action.defaultPresentation
                            // Only the first resolved hotkey is shown beside the item.
                            val hotkey: Hotkey? = resolver.allDirectHotkeys(action.id, action.shortcuts).firstOrNull()
                            val item = MenuItem(enabled = presentation.enabled, text = presentation.name.localize(i18n)) {
                                MenuItemWithHotkey(hotkey) { Text(presentation.name.localize(i18n)) }
                            }
                            // Clicks on anything but an Enabled result are ignored; enabled ones
                            // close the menu with a lambda that performs the action in actionScope
                            // with this tab's context.
                            val clickHandler = remember(perform, onHideTabRequest, actionScope, ctx) {
                                {
                                    if (perform is ActionPerform.Enabled) {
                                        onHideTabRequest { ActionPerformer.Default.perform(perform, actionScope, ctx) }
                                    }
                                }
                            }
                            Item(item, clickHandler)
                        }
                    }
                    is ActionItem.Sub, is ActionItem.Header -> {
                        // Not supported in tab menus; ignore.
                    }
                }
            }
        }
    }
}

@Composable
private fun <T> rememberAnimatedClosableManager(onCloseWith: (T) -> Unit): AnimatedClosableManager<T> {
    val scope = rememberCoroutineScope()
    return remember(scope, onCloseWith) {
        AnimatedClosableManager(scope, onCloseWith)
    }
}

@Composable
private fun Modifier.menu(): Modifier {
    val menuStyle: MenuStyle = LocalMenuStyle.current
    return border(1.dp, menuStyle.borderColor.current, menuStyle.dropdownShape)
        .background(menuStyle.backgroundColor.current, menuStyle.dropdownShape)
        .padding(TabMenuContentPadding)
}

@Composable
private fun withMenuStyle(content: @Composable () -> Unit) {
    val menuStyle: MenuStyle = LocalMenuStyle.current
    WithContentColor(
        menuStyle.contentColor,
        LocalElevationOverlay provides DropdownElevationOverlay,
    ) {
        content()
    }
}

/**
 * Walks the menu items in order; the first whose hotkeys match and whose presentation is Enabled
 * runs and yields true. A match that isn't enabled does not stop the search, and false lets the
 * event propagate.
 */
private fun performSectionTabMenuAction(
    event: KeyEvent,
    context: ActionContext,
    scope: CoroutineScope,
    resolver: DirectShortcutResolver,
): Boolean {
    for (menuItem in WidgetSectionMenu.items()) {
        if (menuItem !is ActionItem.Item) continue
        // Separators, submenus, headers and unregistered actions have no hotkeys to check.
        val action: Action = ActionEntity.byId(menuItem.actionId)?.action ?: continue
        val hotkeys = resolver.allDirectHotkeys(action.id, action.shortcuts)
        if (hotkeys.any { hotkey -> event.matches(hotkey) }) {
            val perform: ActionPerform = action.present(context)
            if (perform is ActionPerform.Enabled) {
                ActionPerformer.Default.perform(perform, scope, context)
                return true
            }
        }
    }
    return false
}
