/*
 * Keeps an observable, duplicate-free list of certificate trust requests. addPrompt appends a
 * request only while prompts are enabled, removePrompt drops one, and observers read the read-only
 * StateFlow view.
 */
package com.jetbrains.toolbox.network

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class UntrustedCertificateHandlerImpl : UntrustedCertificateHandler {

    private val _pendingPrompts = MutableStateFlow<List<CertificateTrustRequest>>(emptyList())
    override val pendingUntrustedCertificatePrompts: StateFlow<List<CertificateTrustRequest>> = _pendingPrompts.asStateFlow()

    override var certificatePromptsEnabled: Boolean = false

    override fun addPrompt(prompt: CertificateTrustRequest) {
        if (!certificatePromptsEnabled) {
            return
        }

        // update re-runs this lambda if another thread changed the list first, so the check and
        // the append act as one step. A duplicate leaves the list unchanged.
        _pendingPrompts.update { current ->
            if (prompt in current) {
                current
            } else {
                current + prompt
            }
        }
    }

    fun removePrompt(prompt: CertificateTrustRequest) {
        _pendingPrompts.update { current ->
            current - prompt
        }
    }
}
