/*
 * Wraps an account flow so that each collection runs the upstream through
 * NonExpiredAccountCollector, so collectors receive only accounts that are not expired.
 */
package com.jetbrains.toolbox.gateway.config

import com.jetbrains.toolbox.accounts.JetBrainsAccount

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NonExpiredAccountFlow(
    private val upstream: Flow<JetBrainsAccount>,
) : Flow<JetBrainsAccount> {
    override suspend fun collect(collector: FlowCollector<JetBrainsAccount>) {
        upstream.collect(NonExpiredAccountCollector(collector))
    }
}
