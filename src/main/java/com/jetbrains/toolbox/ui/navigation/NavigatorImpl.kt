/*
 * Gives composables access to the window's Navigator and keeps each window's navigation history as
 * a list of ScreenWithTitle entries with an index pointing at the current one. Every change in
 * NavigatorImpl edits the list or the index and then calls publish, which updates the current,
 * previous, next and title flows and stores the history. Moves between entries also invoke the
 * callback with the screen left and the screen reached. Empty titles are filled from the selected
 * tab for Main, or from the screen's own title otherwise.
 */
package com.jetbrains.toolbox.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.window.WindowExceptionHandler
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.rawValue
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.navigation.route.NavigationStackStorage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Use [LocalNavigator.current] to retrieve the [Navigator] implementation within a Composable context.
 */
val LocalNavigator = compositionLocalOf<Navigator> { error("Navigator not set") }
/**
 * Gives JVM callers a getter named localNavigatorAlias for the same composition local.
 */
@get:JvmName("localNavigatorAlias")
val localNavigator get() = LocalNavigator

/**
 * Returns the entry unchanged when both titles are non-empty. For Main, both titles become the
 * selected tab's name, even if one was set. For other screens, only the empty titles are taken
 * from the screen's embedded title. For example, title X with an empty navigation title and an
 * embedded pair (A, B) gives (X, B).
 */
private fun ScreenWithTitle.recoverEmptyTitle(selectedTab: Tab): ScreenWithTitle {
    val titleEmpty = title.rawValue().isEmpty()
    val navEmpty = navigationTitle.rawValue().isEmpty()
    if (!titleEmpty && !navEmpty) return this
    return when (screen) {
        is Screen.Main -> selectedTab.name.trl().let { copy(title = it, navigationTitle = it) }
        else -> {
            val embedded = screen.title
            if (embedded != null) {
                copy(title = if (titleEmpty) embedded.title else title, navigationTitle = if (navEmpty) embedded.navigationTitle else navigationTitle)
            } else this
        }
    }
}

fun resetNavigatorExceptionHandler(navigator: Navigator): WindowExceptionHandler {
    return WindowExceptionHandler { cause ->
        navigator.navigate(Screen.Main)
        // Rethrowing after the reset lets the error still propagate once the window has been sent
        // back to Main.
        throw cause
    }
}

@Composable
fun Navigator.composableBack(force: Boolean = false, generator: FusEnums.UIGenerator? = FusEnums.UIGenerator.MOUSE) {
    // LaunchedEffect(Unit) runs once when the call enters composition, not on each recomposition.
    LaunchedEffect(Unit) {
        back(force, generator)
    }
}

@Composable
fun NavigateBackEffect(force: Boolean = false) {
    // The navigator is read here because a composition local cannot be read inside the effect's
    // suspend block.
    val navigator = LocalNavigator.current
    LaunchedEffect(Unit) {
        navigator.back(force)
    }
}

/**
 * The navigator of one window. The history is a list of screens with an index of the current one:
 * entries before it are the back history, entries after it the forward history. The history is
 * stored after each change and, with [shouldRestore], restored from the last run.
 */
class NavigatorImpl(
    startScreen: Screen,
    initialMainPageTab: Tab,
    private val callback: NavigationContext.() -> Unit,
    override val windowId: WindowId,
    private val navigationStackStorage: NavigationStackStorage,
    shouldRestore: Boolean,
) : Navigator {
    private var selectedTab = initialMainPageTab
    private val stack = mutableListOf<ScreenWithTitle>()
    /**
     * Always in 0..stack.lastIndex, and the stack never becomes empty, since back removes an entry
     * only when index is above 0.
     */
    private var index = 0

    private val _current = MutableStateFlow(startScreen)
    override val current: StateFlow<Screen> = _current
    private val _previousScreen = MutableStateFlow<ScreenWithTitle?>(null)
    override val previousScreen: StateFlow<ScreenWithTitle?> = _previousScreen
    private val _nextScreen = MutableStateFlow<ScreenWithTitle?>(null)
    override val nextScreen: StateFlow<ScreenWithTitle?> = _nextScreen
    private val _currentScreenTitle = MutableStateFlow<LocalizableString>("".notr())
    override val currentScreenTitle: StateFlow<LocalizableString> = _currentScreenTitle

    init {
        val restored = if (shouldRestore) navigationStackStorage.restore(windowId).orEmpty() else emptyList()
        if (restored.isNotEmpty()) {
            stack.addAll(restored)
            // Only entries up to the current one are stored, so the last restored entry is the
            // current screen.
            index = stack.lastIndex
        } else {
            stack.add(entry(startScreen))
        }
        // Skipping the store avoids writing back the history that was just restored or built.
        publish(store = false)
    }

    private fun entry(screen: Screen) = ScreenWithTitle(screen, "".notr(), "".notr()).recoverEmptyTitle(selectedTab)

    @Synchronized
    private fun publish(store: Boolean = true) {
        // Titles are resolved against selectedTab at publish time, so a Main entry's title follows
        // tab changes.
        val currentEntry = stack[index].recoverEmptyTitle(selectedTab)
        _previousScreen.value = stack.getOrNull(index - 1)?.recoverEmptyTitle(selectedTab)
        _nextScreen.value = stack.getOrNull(index + 1)?.recoverEmptyTitle(selectedTab)
        _currentScreenTitle.value = currentEntry.title
        _current.value = currentEntry.screen
        if (store) {
            // Forward entries are not persisted; toList copies the subList view so later edits to
            // the stack do not reach storage.
            navigationStackStorage.store(windowId, stack.subList(0, index + 1).toList())
        }
    }

    /**
     * The default for from is evaluated before index changes, so it names the screen being left;
     * the callback runs after the flows are updated.
     */
    private fun moveTo(newIndex: Int, generator: FusEnums.UIGenerator, from: Screen = stack[index].screen) {
        index = newIndex
        publish()
        callback(NavigationContext(from, stack[index].screen, generator))
    }

    @Synchronized
    override fun navigate(screen: Screen, force: Boolean, generator: FusEnums.UIGenerator) {
        // Without force, navigating to the screen already shown does nothing; with force, a
        // duplicate entry is pushed.
        if (!force && stack[index].screen == screen) return
        // A new screen drops the forward history.
        while (stack.lastIndex > index) stack.removeAt(stack.lastIndex)
        stack.add(entry(screen))
        moveTo(stack.lastIndex, generator)
    }

    @Synchronized
    override fun replace(screen: Screen) {
        // Keeps both back and forward history, and does not invoke the callback.
        stack[index] = entry(screen)
        publish()
    }

    @Synchronized
    override fun back(force: Boolean, generator: FusEnums.UIGenerator?) {
        if (index == 0) return
        val from = stack[index].screen
        if (force) {
            // A forced back removes the current entry, so forward cannot return to it. For
            // example, [A, B, C] at index 1 becomes [A, C] at index 0, with C as the next screen.
            stack.removeAt(index)
        }
        moveTo(index - 1, generator ?: FusEnums.UIGenerator.MOUSE, from)
    }

    @Synchronized
    override fun forward(generator: FusEnums.UIGenerator) {
        if (index < stack.lastIndex) {
            moveTo(index + 1, generator)
        }
    }

    @Synchronized
    override fun changeTab(tab: Tab) {
        selectedTab = tab
        // On Main, the entry is rebuilt in place so its title follows the new tab, without a move;
        // otherwise a new Main entry is pushed.
        if (stack[index].screen is Screen.Main) {
            stack[index] = entry(Screen.Main)
            publish()
        } else {
            navigate(Screen.Main)
        }
    }

    @Synchronized
    override fun setScreenTitle(title: LocalizableString, navigationTitle: LocalizableString) {
        stack[index] = stack[index].copy(title = title, navigationTitle = navigationTitle)
        publish()
    }
}
