/*
 * A project with a modification time and a deleted flag that can be set.
 */
package com.jetbrains.toolbox.project

import kotlinx.datetime.Instant

sealed interface CheckedOutProject : Project {
    val lastModified: Instant

    val deleted: Boolean

    fun setDeleted(deleted: Boolean): CheckedOutProject
}
