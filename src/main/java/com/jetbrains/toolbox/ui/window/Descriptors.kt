/*
 * Two factories wrap a Compose window or dialog, its WindowEntity, a Transactor and a close
 * callback into a WindowDescriptor, so callers get the interface and not the implementation
 * classes.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.window.DialogState
import androidx.compose.ui.window.DialogWindowScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import com.jetbrains.app.desktop.compose.WindowDescriptor
import fleet.kernel.Transactor

fun createWindowDescriptor(entity: WindowEntity, state: WindowState, scope: FrameWindowScope, transactor: Transactor, closeCallback: () -> Unit): WindowDescriptor {
  return WindowDescriptorImpl(entity = entity, state = state, scope = scope, transactor = transactor, closeCallback = closeCallback)
}

/**
 * The dialog variant reads visibility and focus from the entity and position and size from the
 * DialogState.
 */
fun createDialogDescriptor(entity: WindowEntity, state: DialogState, scope: DialogWindowScope, transactor: Transactor, closeCallback: () -> Unit): WindowDescriptor {
  return DialogDescriptorImpl(entity = entity, state = state, scope = scope, transactor = transactor, closeCallback = closeCallback)
}
