package com.jetbrains.toolbox.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.window.WindowExceptionHandler
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.rawValue
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.settings.Tab

/**
 * Use [LocalNavigator.current] to retrieve the [Navigator] implementation within a Composable context.
 */
val LocalNavigator = compositionLocalOf<Navigator> { error("Navigator not set") }

/**
 * Fills only empty titles: Main uses the selected tab name for both, other screens borrow missing
 * parts from their embedded title, else unchanged.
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
        // Resets to Main first, then rethrows so the failure still propagates.
        throw cause
    }
}

@Composable
fun Navigator.composableBack(force: Boolean = false, generator: FusEnums.UIGenerator? = FusEnums.UIGenerator.MOUSE) {
    // Keyed on Unit, so back runs once when entering composition, not on recomposition.
    LaunchedEffect(Unit) {
        back(force, generator)
    }
}

@Composable
fun NavigateBackEffect(force: Boolean = false) {
    val navigator = LocalNavigator.current
    LaunchedEffect(Unit) {
        navigator.back(force)
    }
}
