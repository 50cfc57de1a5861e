/*
 * Signals that an environment connection being added already exists, with a fixed message.
 */
package com.jetbrains.toolbox.gateway.error

import com.jetbrains.toolbox.i18n.trl

class DuplicateEnvironmentError : EnvironmentError() {
    override val message = "The connection already exists"
    override val localized = trl(message)
}
