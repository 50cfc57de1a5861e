package com.jetbrains.toolbox.gateway.deploy.logs

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.coroutines.flow.MutableStateFlow
import okio.Path

/** One part of an environment's log archive: where it applies, it collects its logs into a folder. */
interface LogCollectionStep {
    val title: LocalizableString

    suspend fun isApplicable(): Boolean

    /** Reports its progress from 0 to 1 in [progress]; null when it collected nothing. */
    suspend fun collect(progress: MutableStateFlow<Float>): Path?
}
