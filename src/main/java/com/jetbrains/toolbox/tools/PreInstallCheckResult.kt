package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.api.localization.LocalizableString

/**
 * Whether an install can go ahead, as the free disk space tells.
 */
sealed interface PreInstallCheckResult {
    data object WillSucceed : PreInstallCheckResult

    data class MayFail(val reason: LocalizableString) : PreInstallCheckResult

    data class WillFail(val reason: LocalizableString) : PreInstallCheckResult
}
