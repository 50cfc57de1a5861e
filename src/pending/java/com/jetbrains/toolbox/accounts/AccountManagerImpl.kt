package com.jetbrains.toolbox.accounts

import kotlinx.coroutines.flow.MutableStateFlow

fun <TAccount : Account> MutableStateFlow<List<TAccount>>.updateInPlace(updatedAccount: TAccount): MutableStateFlow<List<TAccount>> {
    var prevValue: List<TAccount>
    var nextValue: List<TAccount>

    do {
        prevValue = this.value
        nextValue = prevValue.filterNot { it.id == updatedAccount.id } + updatedAccount
    } while (!compareAndSet(prevValue, nextValue))
    return this
}

fun <TAccount : Account> MutableStateFlow<List<AccountProvider<TAccount>>>.updateInPlace(updatedProvider: AccountProvider<out TAccount>): MutableStateFlow<List<AccountProvider<TAccount>>> {
    var prevValue: List<AccountProvider<TAccount>>
    var nextValue: List<AccountProvider<TAccount>>

    do {
        prevValue = this.value
        nextValue = listOf(updatedProvider) +  prevValue.filterNot { it.id == updatedProvider.id }
    } while (!compareAndSet(prevValue, nextValue))
    return this
}
