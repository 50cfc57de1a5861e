package com.jetbrains.app.workspaces

/** The workspace entity under the name the workspace screens import; one class, in platform.workspace. */
typealias WorkspaceEntity = com.jetbrains.toolbox.platform.workspace.Workspace
