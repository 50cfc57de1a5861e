/*
 * Suspending contract for indexing one project identified by its UUID string.
 */
package com.jetbrains.toolbox.embark

interface ProjectIndexer {
    suspend fun index(projectUUID: String)
}
