/*
 * Describes a project by key, names, SSH URL and clone flag, and sorts entries by name.
 */
package com.jetbrains.toolbox.manager.space

data class SpaceProjectEntry(
    val key: String,
    val projectName: String,
    val parentProjectName: String,
    val sshUrl: String,
    val isCloned: Boolean = false,
) : Comparable<SpaceProjectEntry> {

    /**
     * Entries with equal projectName compare as zero even when their other fields differ.
     */
    override fun compareTo(other: SpaceProjectEntry): Int {
        return projectName.compareTo(other.projectName)
    }
}
