/*
 * Orders sidebar item entities by comparing their eid values with compareValues, giving ascending
 * eid order.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.ui.sidebar.SidebarItemEntity

class SidebarItemEidComparator<T>: Comparator<SidebarItemEntity> {
  override fun compare(a: SidebarItemEntity, b: SidebarItemEntity): Int {
    return compareValues(a.eid, b.eid)
  }
}
