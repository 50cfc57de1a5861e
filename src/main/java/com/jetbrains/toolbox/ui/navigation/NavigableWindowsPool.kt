package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.ui.window.MainWindowManager
import com.jetbrains.toolbox.ui.window.TrayWidget

/**
 * Contains all UI windows that are currently visible to the user and can be navigated.
 * Allows performing actions on a navigator of all available windows.
 */
class NavigableWindowsPool(
  private val trayWidget: TrayWidget,
  private val mainWindow: MainWindowManager,
) {

  /**
   * Lets callers chain a fallback: orElse runs its block only when no window took the action.
   */
  interface PerformResults {
    fun orElse(block: () -> Unit)
  }

  /**
   * Returned once the action ran on at least one navigator, so the fallback is dropped.
   */
  private object SuccessResults : PerformResults {
    override fun orElse(block: () -> Unit) = Unit
  }

  /**
   * Returned when every navigator is null; orElse runs the fallback right away.
   */
  private object FailureResults : PerformResults {
    override fun orElse(block: () -> Unit) = block()
  }

  /**
   * Performs given [action] on the first visible window in the pool.
   * Performs nothing if no windows are visible.
   * Windows are checked in the order they are listed in [navigators].
   *
   * @return object whose [PerformResults.orElse] runs a fallback if no window was visible.
   */
  fun performOnFirstShown(action: (Navigator) -> Unit): PerformResults =
    navigators().firstNotNullOfOrNull { it }?.also(action)?.let { SuccessResults } ?: FailureResults

  /**
   * Performs given [action] on all available windows in the pool.
   * Performs nothing if no windows are visible.
   */
  fun performOnAll(action: Navigator.() -> Unit): PerformResults =
    navigators().filterNotNull().takeIf { it.isNotEmpty() }?.forEach(action)?.let { SuccessResults } ?: FailureResults

  /**
   * Order sets priority for performOnFirstShown: the tray widget comes before the main window.
   * Null navigators are skipped.
   */
  private fun navigators() = listOf(trayWidget.navigator, mainWindow.navigator)
}
