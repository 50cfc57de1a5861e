/*
 * Passes each emitted account to the downstream collector only when it is not expired, and drops
 * expired accounts without error.
 */
package com.jetbrains.toolbox.gateway.config

import com.jetbrains.toolbox.accounts.JetBrainsAccount

import kotlinx.coroutines.flow.FlowCollector

class NonExpiredAccountCollector<T>(
    private val downstream: FlowCollector<T>,
): FlowCollector<T> {
    override suspend fun emit(value: T) {
        if (!(value as JetBrainsAccount).expired) {
            downstream.emit(value)
        }
    }
}
