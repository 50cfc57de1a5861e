package com.jetbrains.toolbox.vscode

import com.jetbrains.toolbox.tools.ApplicationTag

/**
 * Editors of the VS Code family, which share their layout on disk and their extensions.
 */
object VsCodeFamily : ApplicationTag
