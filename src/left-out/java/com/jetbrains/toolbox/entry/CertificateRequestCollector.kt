/*
 * Prompts the user about untrusted certificates, one request at a time. For each request in a
 * batch it raises the window, waits until it is visible, then shows a snackbar. It records the
 * answer with the certificate manager and removes the prompt from the handler.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.network.CertificateManagerImpl
import com.jetbrains.toolbox.network.CertificateTrustRequest
import com.jetbrains.toolbox.network.UntrustedCertificateHandler

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile

class CertificateRequestCollector(
    private val uiGlobalState: UIGlobalState,
    private val snackbarManager: SnackbarManager,
    private val certificateManager: CertificateManagerImpl,
    private val untrustedCertificateHandler: UntrustedCertificateHandler
) : FlowCollector<List<CertificateTrustRequest>> {
    override suspend fun emit(value: List<CertificateTrustRequest>) {
        value.forEach { requestTrust ->
            uiGlobalState.showWindow()
            // takeWhile ends at the first true value, so collect() suspends until the window
            // reports it is shown. Only then is the snackbar displayed.
            uiGlobalState.isWindowShown.takeWhile { !it }.collect()

            val result = snackbarManager.showSnackbar(
                snackbarManager.untrustedCertificate(
                    requestTrust
                )
            )
            // A primary action accepts the certificate and a secondary one rejects it. NoAction
            // records nothing and leaves the prompt in place.
            if (result != SnackbarResult.NoAction) {
                certificateManager.acceptCertificate(requestTrust.id, result == SnackbarResult.PrimaryAction)
                untrustedCertificateHandler.removePrompt(requestTrust)
            }
        }
    }
}
