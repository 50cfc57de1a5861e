package com.jetbrains.toolbox.network

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.runBlocking

/** The certificates the program trusts: the platform's, the OS's and the user's keystore. */
interface CertificateManager {
    /** Emits after the user accepted a certificate, so clients are built again. */
    val certificatesChanged: SharedFlow<Unit>

    /** A TLS setup with the current certificates; null if it can't be built. */
    fun currentContext(): CertificateManagerContext?
}

class CertificateManagerContext(
    val sslContext: SSLContext,
    val sslSocketFactory: SSLSocketFactory,
    val trustManager: X509TrustManager,
)

/** A server certificate nothing trusts, shown to the user to accept or reject. */
data class CertificateTrustRequest(
    val id: String,
    val subject: String,
    val issuer: String,
    val validFrom: String,
    val validTo: String,
    val sha256fingerprint: String,
)

/** Shows the user the certificates waiting for a decision. */
interface UntrustedCertificateHandler {
    /** The certificates waiting for the user's decision. */
    val pendingUntrustedCertificatePrompts: kotlinx.coroutines.flow.StateFlow<List<CertificateTrustRequest>>
    /** While false, untrusted certificates are refused without asking. */
    var certificatePromptsEnabled: Boolean

    fun addPrompt(prompt: CertificateTrustRequest)
}

/**
 * Trusts what [delegate] trusts. A server certificate it rejects is put before the user, and the
 * handshake fails until the user accepts it.
 */
class CustomTrustManager(
    private val delegate: X509TrustManager,
    private val certificateManager: CertificateManagerImpl,
) : X509TrustManager {
    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) =
        delegate.checkClientTrusted(chain, authType)

    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
        try {
            delegate.checkServerTrusted(chain, authType)
        } catch (e: CertificateException) {
            chain.firstOrNull()?.let { runBlocking(BlockingCalls) { certificateManager.addPendingCertificate(it) } }
            throw e
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = delegate.acceptedIssuers
}
