/*
 * Shows the main-menu actions as a drop-down menu anchored on a hamburger icon. The actions are
 * first turned into menu items, using the current action context and a coroutine scope that also
 * carries the rhizome context. If no items result, nothing is rendered.
 */
package com.jetbrains.toolbox.ui.actions

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.rhizome.ui.LocalRhizomeContext
import com.jetbrains.toolbox.ui.LocalActionContext
import com.jetbrains.toolbox.ui.LocalI18n
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Menu
import com.jetbrains.toolbox.platform.images.GenericImageKeys

/**
 * Renders the hamburger menu built from the main menu actions.
 */
@Suppress("FunctionName")
@Composable
fun HamburgerMenu() {
  val i18n = LocalI18n.current
  val actionContext = LocalActionContext.current
  val rhizomeContext = LocalRhizomeContext.current
  val coroutineScope = rememberCoroutineScope()
  // Keyed on both inputs, so the combined scope is rebuilt only when the composition scope or the
  // rhizome context changes. Work launched by menu actions then runs with both contexts.
  val actionScope = remember(coroutineScope, rhizomeContext) {
    CoroutineScope(coroutineScope.coroutineContext + rhizomeContext)
  }

  val menus = MainMenu.all()
  val menuItems = actionMenuItems(menus, actionContext, actionScope)
  // With no items, the icon is not drawn either, so an empty menu never appears.
  if (menuItems.isEmpty()) {
    return
  }

  Menu(
    items = menuItems,
    anchor = {
      Icon(
        key = GenericImageKeys.hamburger,
        contentDescription = i18n.tr("Menu"),
        size = 2.unit,
        modifier = Modifier.padding(3.unit),
      )
    },
  )
}
