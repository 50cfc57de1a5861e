/*
 * Orders sidebar item entities by the natural ordering of their eid values.
 */
package com.jetbrains.toolbox.ui.mainwindow

import com.jetbrains.toolbox.ui.sidebar.SidebarItemEntity

class SidebarItemEidComparator : Comparator<SidebarItemEntity> {
    override fun compare(a: SidebarItemEntity, b: SidebarItemEntity): Int = compareValues(a.eid, b.eid)
}
