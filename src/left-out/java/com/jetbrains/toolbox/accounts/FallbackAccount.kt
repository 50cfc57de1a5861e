/*
 * An account whose id is copied from its user info and which is always active.
 */
package com.jetbrains.toolbox.accounts

internal class FallbackAccount(
    override val userInfo: UserInfo,
    override val provider: AccountProvider<FallbackAccount>
) : Account {
    override val id: String = userInfo.id
    val active: Boolean = true
}
