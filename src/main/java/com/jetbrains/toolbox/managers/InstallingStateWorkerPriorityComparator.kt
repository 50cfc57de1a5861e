/*
 * Orders post-installers by ascending priority, so smaller priority values sort first.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.model.ToolPostInstaller

class InstallingStateWorkerPriorityComparator: Comparator<ToolPostInstaller> {
    override fun compare(a: ToolPostInstaller, b: ToolPostInstaller): Int {
        return a.priority.compareTo(b.priority)
    }
}
