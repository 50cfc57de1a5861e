package com.jetbrains.toolbox.enterprise.settings

import org.jetbrains.annotations.VisibleForTesting

/**
 * Contains logic to enforce Enterprise settings.
 */
@VisibleForTesting
interface EnterpriseForcedSettingsChecker {
  /**
   * Ensures that all settings requested by the enterprise configuration are applied.
   */
  suspend fun ensureForcedSettingsAreApplied()
}
