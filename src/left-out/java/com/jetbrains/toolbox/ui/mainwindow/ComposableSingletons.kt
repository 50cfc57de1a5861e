/*
 * Holds one shared composable lambda that draws a single sidebar separator.
 */
package com.jetbrains.toolbox.ui.mainwindow

import androidx.compose.runtime.Composable

object `ComposableSingletons$MainWindowSidebarKt` {
    internal val `lambda$1488484018`: @Composable () -> Unit = {
        SidebarSeparator()
    }
}
