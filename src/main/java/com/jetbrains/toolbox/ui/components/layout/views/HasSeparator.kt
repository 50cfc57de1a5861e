/*
 * Lets a view draw a separator, which defaults to ViewSeparator.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.runtime.Composable

interface HasSeparator {
  @Composable
  fun separator() {
    ViewSeparator()
  }
}
