/*
 * Delegates going back to the given navigator, adding no logic of its own.
 */
package com.jetbrains.toolbox.ui.views.settings

import com.jetbrains.toolbox.ui.navigation.Navigator

fun goBack(navigator: Navigator) {
  navigator.back()
}
