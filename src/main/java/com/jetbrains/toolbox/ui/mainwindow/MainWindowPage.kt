/*
 * Wraps a main window screen in an action context that records whether navigation is allowed, then
 * composes the dialog host, the screen content and the shortcut bridge inside that context.
 */
package com.jetbrains.toolbox.ui.mainwindow

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.platform.actions.context.ActionContext
import com.jetbrains.toolbox.ui.actions.DirectActionShortcutBridge
import com.jetbrains.toolbox.ui.actions.UIDataKeys
import com.jetbrains.toolbox.ui.actions.WithActionContext
import com.jetbrains.toolbox.ui.components.gateway.DialogHost

@Composable
public fun MainWindowPage(allowNavigation: Boolean, onShowLogFiles: () -> Unit, content: @Composable () -> Unit) {
    WithActionContext({ this.with(UIDataKeys.navigationAllowed, allowNavigation) }) {
        DialogHost(onShowLogFiles)
        content()
        DirectActionShortcutBridge()
    }
}
