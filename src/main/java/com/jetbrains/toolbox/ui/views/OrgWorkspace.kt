/*
 * Holds a workspace's id, its organization's id and its name, compared by value.
 */
package com.jetbrains.toolbox.ui.views

internal data class OrgWorkspace(
    val organizationId: String,
    val workspaceId: String,
    val workspaceName: String,
)
