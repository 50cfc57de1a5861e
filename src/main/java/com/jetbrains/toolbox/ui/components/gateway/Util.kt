/*
 * Returns a dialog title, prefixed through a translated template when a prefix is given.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.ui.LocalI18n

@Composable
public fun prefixedDialogTitle(prefix: String?, title: String): String {
  val i18n = LocalI18n.current

  // A null prefix returns the title unchanged and untranslated.
  return if (prefix == null) {
    title
  } else {
    i18n.tr("{{prefix}}: {{title}}", "prefix" to prefix, "title" to title)
  }
}
