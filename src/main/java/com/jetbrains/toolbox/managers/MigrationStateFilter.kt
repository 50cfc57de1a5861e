package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.model.ChannelState

/**
 * Checks if the given channel state is idle or follows an unsuccessful installation
 */
internal class MigrationStateFilter {
  /**
   * True only for Idle or InstallationUnsuccessful; every other channel state is rejected.
   */
  suspend operator fun invoke(state: ChannelState): Boolean =
    state is ChannelState.Idle || state is ChannelState.InstallationUnsuccessful
}
