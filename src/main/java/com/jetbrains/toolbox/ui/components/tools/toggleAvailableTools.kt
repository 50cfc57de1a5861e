/*
 * Inverts the stored displayAvailableTools flag by replacing the settings value with a modified
 * copy through the state flow's atomic update.
 */
package com.jetbrains.toolbox.ui.components.tools

import com.jetbrains.toolbox.settings.StorageManager
import kotlinx.coroutines.flow.update

internal suspend fun toggleAvailableTools(storageManager: StorageManager) {
  storageManager.storage.update { it.copy(displayAvailableTools = !it.displayAvailableTools) }
}
