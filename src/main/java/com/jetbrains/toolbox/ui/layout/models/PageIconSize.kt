/*
 * The two sizes a page icon can take: a logo variant and a smaller icon variant.
 */
package com.jetbrains.toolbox.ui.layout.models

enum class PageIconSize {
  Logo48,
  Icon24,
}
