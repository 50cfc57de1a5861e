/*
 * Specializes RefreshingPendingUpdateStateWorker for the RefreshingPendingSelfUpdate state by
 * passing that state's class and overriding the change options calculator.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ChangeOptionsCalculator
import com.jetbrains.toolbox.tools.model.ChannelState

class RefreshingPendingSelfUpdateStateWorker(
    override val changeOptionsCalculator: ChangeOptionsCalculator
) : RefreshingPendingUpdateStateWorker<ChannelState.RefreshingPendingSelfUpdate>(
    ChannelState.RefreshingPendingSelfUpdate::class
)
