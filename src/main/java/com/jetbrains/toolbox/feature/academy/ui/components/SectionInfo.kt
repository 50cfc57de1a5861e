package com.jetbrains.toolbox.feature.academy.ui.components

import org.jetbrains.crystal.ISelectItem
import org.jetbrains.crystal.SelectSectionTitle

/**
 * An immutable class that holds the title and items of a section.
 */
internal class SectionInfo<T> internal constructor(val title: SelectSectionTitle?, items: List<ISelectItem<T>>) {
  /**
   * The list is kept as passed, in the order given.
   */
  val items: List<ISelectItem<T>>
  init {
    this.items = items
  }
}
