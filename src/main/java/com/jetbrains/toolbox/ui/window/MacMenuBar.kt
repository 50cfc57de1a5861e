/*
 * Builds the native macOS menu bar for a window from the app's main menu definition, recursing
 * through sub-menus and turning each action entry into a plain or checkbox menu item. Each action
 * is resolved by id, asked for its presentation in a context bound to the main window's id, and
 * rendered with its title, enabled state and any macOS shortcut derived from its triggers. Clicks
 * are routed back through the default action performer.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.MenuScope
import com.jetbrains.toolbox.desktop.input.InputKey
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.actions.ActionItem
import com.jetbrains.toolbox.platform.actions.ActionPerformer
import com.jetbrains.toolbox.platform.actions.ActionToggle
import com.jetbrains.toolbox.platform.actions.CommonTrigger
import com.jetbrains.toolbox.platform.actions.context.ActionContext
import com.jetbrains.toolbox.platform.actions.rhizome.ActionEntity
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.actions.MainMenu
import com.jetbrains.toolbox.ui.actions.UIDataKeys
import com.jetbrains.toolbox.ui.localActionScope

@Composable
fun FrameWindowScope.MacMenuBar(i18n: I18n, settingsManager: SettingsManager) {
  val settings by settingsManager.settings.collectAsState()
  val menus = MainMenu.all()
  // Every menu action is presented and performed against the main window's id, whichever frame
  // hosts the bar.
  val actionContext = ActionContext.empty.with(UIDataKeys.windowId, KnownWindowIds.mainWindow)

  // Because key discards its content's composition when its value changes, the whole menu bar is
  // rebuilt each time the UI scale setting changes.
  key(settings.ui.scale) {
    MenuBar {
      menus.forEach { menu ->
        Menu(menu.name.localize(i18n)) {
          menu.items.forEach {
            MenuItem(it, i18n, actionContext)
          }
        }
      }
    }
  }
}

@Composable
private fun MenuScope.MenuItem(item: ActionItem, i18n: I18n, context: ActionContext) {

  // The when is the return value, so it must cover every ActionItem kind; a new kind will not
  // compile until it is handled here.
  return when (item) {
    is ActionItem.Sub -> SubMenu(item, i18n, context)
    is ActionItem.Item -> ActionMenuItem(item, i18n, context)
    is ActionItem.Separator -> Separator()
    is ActionItem.Header -> Header(item, i18n)
  }
}

@Composable
private fun MenuScope.SubMenu(items: ActionItem.Sub, i18n: I18n, context: ActionContext) {
  Menu(items.name.localize(i18n)) {
    items.items.forEach { item ->
      MenuItem(item, i18n, context)
    }
  }
}

@Composable
private fun MenuScope.ActionMenuItem(item: ActionItem.Item, i18n: I18n, context: ActionContext) {
  val scope = localActionScope.current
  // If the id resolves to no action, or the action returns no presentation, the item is left out
  // of the menu entirely.
  val action = ActionEntity.byId(item.actionId) ?: return
  val actionPerform = action.action.present(context)
  val presentation = actionPerform.presentation ?: return

  val shortcut = when {
    // A shortcut is attached only if the presentation allows it and the action's triggers map to
    // one; otherwise the item shows none.
    presentation.shortcutAvailable -> action.action.shortcuts.menuShortcut?.let { keyShortcut(it.keyCode, it.ctrl, it.meta, it.alt, it.shift) }
    else -> null
  }

  val title = presentation.name.localize(i18n)

  //disable the action if it is disabled or if it cannot be shown in the menu
  val enabled = presentation.enabled && presentation.enabledInApplicationMenu

  // Remembering keeps the same click lambda across recompositions until the presented action,
  // scope or context changes.
  val onClick: () -> Unit = remember(actionPerform, scope, context) {
    { ActionPerformer.Default.perform(actionPerform, scope, context) }
  }

  when (presentation.toggle) {
    ActionToggle.NONE ->
      Item(
        title,
        enabled = enabled,
        shortcut = shortcut,
        onClick = onClick
      )

    else -> {
      // The new checked value is ignored; performing the action is what flips its state, and the
      // next presentation reports it.
      val onClickToggle = remember(onClick) {
        { _: Boolean -> onClick() }
      }

      // Any toggle value other than NONE renders a checkbox, ticked only for ON.
      CheckboxItem(
        title,
        checked = presentation.toggle == ActionToggle.ON,
        enabled = enabled,
        shortcut = shortcut,
        onCheckedChange = onClickToggle,
      )
    }
  }
}


@Composable
private fun MenuScope.Header(item: ActionItem.Header, i18n: I18n) {
  val s = item.name.localize(i18n)
  // Disabled with a no-op click, so it only labels the items below it.
  Item(s, enabled = false, onClick = {})
}

/**
 * Only the first trigger in the set is used; an empty set yields no shortcut.
 */
private val Set<CommonTrigger>.menuShortcut: KeyShortcut?
  get() = firstOrNull()?.keyShortcut

/**
 * Maps window and zoom triggers to Cmd-based combinations, e.g. WindowLeftHalf becomes
 * Cmd+Alt+Left; any other trigger has no menu shortcut.
 */
private val CommonTrigger.keyShortcut: KeyShortcut?
  get() {
    return when (this) {
      CommonTrigger.ZoomIn -> keyShortcut(InputKey.Equals.code, meta = true)
      CommonTrigger.ZoomOut -> keyShortcut(InputKey.Minus.code, meta = true)
      CommonTrigger.ResetZoom -> keyShortcut(InputKey.Zero.code, meta = true)
      CommonTrigger.WindowMinimize -> keyShortcut(InputKey.M.code, meta = true)
      CommonTrigger.WindowFill -> keyShortcut(InputKey.F.code, meta = true, alt = true)
      CommonTrigger.WindowCenter -> keyShortcut(InputKey.C.code, meta = true, alt = true)
      CommonTrigger.WindowLeftHalf -> keyShortcut(InputKey.Left.code, meta = true, alt = true)
      CommonTrigger.WindowRightHalf -> keyShortcut(InputKey.Right.code, meta = true, alt = true)
      CommonTrigger.WindowTopHalf -> keyShortcut(InputKey.Up.code, meta = true, alt = true)
      CommonTrigger.WindowBottomHalf -> keyShortcut(InputKey.Down.code, meta = true, alt = true)
      else -> null
    }
  }

/**
 * Unset modifiers default to false, so keyShortcut(code, meta = true) means the key with Cmd only.
 */
private fun keyShortcut(
  keyCode: Int,
  ctrl: Boolean = false,
  meta: Boolean = false,
  alt: Boolean = false,
  shift: Boolean = false,
): KeyShortcut {
  return KeyShortcut(
    key = Key(keyCode),
    ctrl = ctrl,
    meta = meta,
    alt = alt,
    shift = shift
  )
}
