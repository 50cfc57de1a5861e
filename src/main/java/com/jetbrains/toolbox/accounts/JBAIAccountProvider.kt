/*
 * A suspending login for a JBAI account, whose result wraps its token lookup.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.app.keychain.LookupResult

interface JBAIAccountProvider {
    suspend fun login(account: JBAIAccount): LookupResult<JBAIToken>
}
