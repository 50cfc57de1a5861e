/*
 * Holds one shared composable row body that shows the new-chat icon followed by a single-line "New
 * chat" label.
 */
package com.jetbrains.toolbox.ai.chat.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.platform.images.GenericImageKeys

import org.jetbrains.crystal.Icon

internal object `ComposableSingletons$NewChatButtonKt` {
  /**
   * The label is capped at one line so it never wraps beside the icon.
   */
  internal val `lambda$610778553`: @Composable RowScope.() -> Unit = {
    Icon(GenericImageKeys.newChat)
    Text("New chat", maxLines = 1)
  }
}
