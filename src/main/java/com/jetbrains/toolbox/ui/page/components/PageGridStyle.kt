/*
 * Immutable settings for grid pages, whose values PageChrome.LazyGrid reads from
 * LocalPageGridStyle as its parameter defaults. Equality, hash and text form are written by hand
 * over all four fields, so two styles with the same values compare as equal.
 */
package com.jetbrains.toolbox.ui.page.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.Dp

public class PageGridStyle(
  val maxColumnCount: Int,
  val minItemWidth: Dp,
  val spacing: Dp,
  val contentPadding: PaddingValues,
) {
  override fun toString(): String =
    "PageGridStyle(maxColumnCount=$maxColumnCount, minItemWidth=$minItemWidth, spacing=$spacing, contentPadding=$contentPadding)"

  /**
   * Uses the same four fields as equals, combined with the usual multiply-by-31 step, so equal
   * styles always hash equally.
   */
  override fun hashCode(): Int {
    var result = maxColumnCount.hashCode()
    result = result * 31 + minItemWidth.hashCode()
    result = result * 31 + spacing.hashCode()
    result = result * 31 + contentPadding.hashCode()
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is PageGridStyle) return false
    if (maxColumnCount != other.maxColumnCount) return false
    if (minItemWidth != other.minItemWidth) return false
    if (spacing != other.spacing) return false
    if (contentPadding != other.contentPadding) return false
    return true
  }
}
