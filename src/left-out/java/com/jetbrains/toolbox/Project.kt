/*
 * Holds one project entry whose openers and version-control records live in private mutable lists.
 * merge, appendOpenItem and addVcsItem grow those lists while skipping duplicates. openItems() and
 * getVcsInfo() return the live lists, so changes callers make alter the project, while deepCopy
 * gives lists of its own. The companion comparators put favorites first, by name, then the other
 * projects newest first.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.ProjectType
import com.jetbrains.toolbox.datamodel.Theme
import com.jetbrains.toolbox.datamodel.VcsInfo
import java.time.Instant
import java.util.Comparator
import kotlinx.coroutines.runBlocking

data class Project(
    val name: String,
    val fullPath: String,
    val displayPath: String,
    val lastModified: Instant,
    val type: ProjectType,
    val lightIconUrl: String = "",
    val darkIconUrl: String = "",
    private val openItems: MutableList<OpenItem> = mutableListOf(),
    private val vcsInfo: MutableList<VcsInfo> = mutableListOf(),
    var defaultOpenItemKey: ApplicationIdAndChannel = ApplicationIdAndChannel.empty,
    var favorite: Boolean = false,
    val isRemote: Boolean = type != ProjectType.Local
) {
    /**
     * Falls back to the other theme's icon, so Dark with only a light URL returns the light URL,
     * and with neither URL it returns an empty string.
     */
    fun getIconUrl(theme: Theme): String {
        return when {
            theme == Theme.Light && lightIconUrl.isNotEmpty() -> lightIconUrl
            theme == Theme.Dark && darkIconUrl.isNotEmpty() -> darkIconUrl
            lightIconUrl.isNotEmpty() -> lightIconUrl
            darkIconUrl.isNotEmpty() -> darkIconUrl
            else -> ""
        }
    }

    fun merge(other: Project) {
        other.openItems.forEach {
            appendOpenItem(it)
        }
        // Uninstalled items are dropped only when at least one item is installed; otherwise all
        // are kept.
        if (openItems.any { it.installed }) {
            openItems.removeIf { !it.installed }         //remove items which are not needed anymore
        }
    }

    fun sortOpenItems() {
        openItems.sort()
    }

    fun appendOpenItem(item: OpenItem) {
        // Duplicates are judged by OpenItem equality.
        if (!openItems.contains(item)) {
            openItems.add(item)
        }
    }

    fun removeOpenItems() {
        openItems.clear()
    }

    fun openItems() = openItems

    fun hasVcs(): Boolean {
        return vcsInfo.isNotEmpty()
    }

    fun addVcsItem(info: VcsInfo) {
        // replace any entry pointing at the same remote
        vcsInfo.removeIf { runBlocking { it.getRemoteUrl() == info.getRemoteUrl() } }
        vcsInfo.add(info)
    }

    fun getVcsInfo() = vcsInfo

    companion object {
        val feedComparator = Comparator { a: Project, b: Project -> compareForFeed(a, b) }
        fun compareByTime(a: Project, b: Project): Int {
            // With b older than a, b.lastModified.compareTo(a.lastModified) is negative, so a
            // sorts first; equal times fall back to name order.
            return if (a.lastModified == b.lastModified) compareLexical(
                a,
                b
            ) else b.lastModified.compareTo(a.lastModified)
        }

        private fun compareLexical(a: Project, b: Project): Int {
            return a.name.compareTo(b.name)
        }

        private fun compareForFeed(a: Project, b: Project): Int {
            return when {
                a.favorite && b.favorite -> compareLexical(a, b)
                a.favorite && !b.favorite -> -1
                !a.favorite && b.favorite -> 1
                else -> compareByTime(a, b)
            }
        }

    }

    fun deepCopy(): Project {
        // copy alone would share the list objects between both projects.
        return copy(openItems = openItems.toMutableList(), vcsInfo = vcsInfo.toMutableList())
    }
}
