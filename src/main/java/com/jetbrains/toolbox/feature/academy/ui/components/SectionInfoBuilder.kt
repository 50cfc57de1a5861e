package com.jetbrains.toolbox.feature.academy.ui.components

import org.jetbrains.crystal.ISelectItem
import org.jetbrains.crystal.SelectSectionTitle

/**
 * A builder that's used to configure the properties of a new  {@link SectionInfo}
 */
internal class SectionInfoBuilder<T> {
  private var title: SelectSectionTitle? = null
  private val items: MutableList<ISelectItem<T>>

  /**
   * A later call replaces the earlier title. Without any call, the title stays null.
   */
  fun withTitle(title: SelectSectionTitle) {
    this.title = title
  }

  fun withItem(item: ISelectItem<T>) {
    items.add(item)
  }

  /**
   * Items keep the order of the withItem calls, duplicates included.
   */
  fun build(): SectionInfo<T> {
    return SectionInfo(title, items = items)
  }

  init {
    items = ArrayList()
    title = null
  }
}
