/*
 * Specializes RefreshingPendingUpdateStateWorker for the RefreshingPendingToolUpdate state by
 * passing that state's class to the base and overriding its change options calculator.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ChangeOptionsCalculator
import com.jetbrains.toolbox.tools.model.ChannelState
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class RefreshingPendingToolUpdateStateWorker(
    override val changeOptionsCalculator: ChangeOptionsCalculator
) : RefreshingPendingUpdateStateWorker<ChannelState.RefreshingPendingToolUpdate>(
    ChannelState.RefreshingPendingToolUpdate::class
)
