/*
 * Holds local and remote application entries, groups local entries into three disjoint lists for a
 * ModelJson, and looks entries up by key, returning the first match or null.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry

class ApplicationManagerModel(
    val localEntries: List<ApplicationManagerModelLocalEntry>,
    val remoteEntries: List<ApplicationManagerModelRemoteEntry>,
) {
    fun toJSON(pending: ApplicationPendingActions): ModelJson {
        // Detected entries are removed first, so a detected entry installed via a link still lands
        // in the detected list.
        var (detected, notDetected) = localEntries.partition { it.localItem.isDetected }
        // Missing settings count as not linked.
        val (linked, local) = notDetected.partition { it.settings?.installedViaLink ?: false }
        // Arguments go local, linked, detected, remote, unlike the partition order above.
        return ModelJson(
            local.map { it.toJSON(pending) },
            linked.map { it.toJSON(pending) },
            detected.map { it.toJSON(pending) },
            remoteEntries.map { it.toJSON() }
        )
    }

    fun getDefaultUpdatesCount(): Int {
        return localEntries.count { it.getDefaultUpdateItem() !== null }
    }

    fun findLocalEntry(applicationType: String, channelId: String): ApplicationManagerModelLocalEntry? {
        // Both keys must match; with duplicates the earliest entry wins.
        return localEntries.firstOrNull { it.applicationType == applicationType && it.channelId == channelId }
    }

    fun findRemoteEntry(applicationType: String): ApplicationManagerModelRemoteEntry? {
        return remoteEntries.firstOrNull { it.applicationType == applicationType }
    }
}
