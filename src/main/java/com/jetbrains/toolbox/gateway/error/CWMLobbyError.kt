package com.jetbrains.toolbox.gateway.error

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl

/** A Code With Me join that can't go on; [localized] is what the user is shown. */
sealed class CWMLobbyError(message: String?, cause: Throwable?) : Exception(message, cause) {
    abstract val localized: LocalizableString

    /** A link the program can't read, or a session it can't join. */
    class CWMError(message: String?, cause: Throwable?) : CWMLobbyError(message, cause) {
        constructor(message: String) : this(message, null)
        constructor(cause: Throwable) : this(cause.message, cause)

        override val localized: LocalizableString
            get() = trl("Can't join the session: {{reason}}", "reason" to (message ?: javaClass.simpleName))
    }
}
