package com.jetbrains.toolbox.gateway.error

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.DescriptionTree

/** A failure with an environment, shown to the user: a short text and, where there is more to say, a description. */
abstract class EnvironmentError : Exception() {
    abstract override val message: String
    abstract val localized: LocalizableString
    /** A longer text than [localized], if there is one. */
    open val detailed: LocalizableString? get() = null
    /** What went wrong and what can be done, if there is more to say than [localized]. */
    open val description: List<DescriptionTree>? get() = null
}
