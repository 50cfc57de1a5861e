/*
 * Builds the TLS setup for network calls and manages certificates the user chooses to trust at
 * runtime. currentContext combines platform-trusted certificates, OS-specific custom certificates
 * and the keystore named in settings into one trust manager, wraps it in CustomTrustManager
 * together with a reference back to this manager, and returns an SSL context.
 * addPendingCertificate records an untrusted certificate and asks the user about it.
 * acceptCertificate then either remembers the rejection or writes the certificate to a keystore
 * and emits certificatesChanged. All shared collections are read and changed only while holding
 * one Mutex.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.datetime.asInstant
import com.jetbrains.toolbox.common.extensions.nullIfEmpty
import com.jetbrains.toolbox.common.security.fingerprint
import com.jetbrains.toolbox.common.security.sha256
import com.jetbrains.toolbox.settings.KeystoreSettings
import com.jetbrains.toolbox.settings.SettingsManager
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.internal.TlsUtil
import okio.Path
import org.jetbrains.nativecerts.NativeTrustedCertificates
import org.tinylog.kotlin.Logger
import javax.net.ssl.SSLContext

class CertificateManagerImpl(
    private val settingsManager: SettingsManager,
    private val cacerts: Path,
    private val untrustedCertificateHandler: UntrustedCertificateHandler,
) : CertificateManager {
    /**
     * A coroutine Mutex is not reentrant, so code already holding it must not call back into
     * currentContext, acceptCertificate or addPendingCertificate.
     */
    private val lock = Mutex()
    /**
     * Keyed by the alias built in addPendingCertificate; an entry stays until acceptCertificate
     * takes it out, whatever the user answers.
     */
    private val pendingCertificates = mutableMapOf<String, X509Certificate>()
    /**
     * Holds hex SHA-256 digests of the DER encoding, not aliases, so a rejected certificate stays
     * suppressed under any alias; it lives only in memory.
     */
    private val rejectedCertificates = mutableSetOf<String>()
    /**
     * Aliases read from the configured keystore, rebuilt on every currentContext call, used to
     * skip prompts for certificates already stored.
     */
    private val customCertificates = mutableSetOf<String>()
    /**
     * No replay or extra buffer, so emit waits for active collectors; with none subscribed the
     * event is simply dropped.
     */
    private val _certificatesChanged = MutableSharedFlow<Unit>()

    override val certificatesChanged: SharedFlow<Unit> =
        _certificatesChanged.asSharedFlow()

    /**
     * Blocks the calling thread until the lock is free; returns null only when building the trust
     * manager or initialising the SSL context throws.
     */
    override fun currentContext(): CertificateManagerContext? = runBlocking {
        assertNotMainThread("java.io.File.exists()")
        lock.withLock {

            val builder = HandshakeCertificates.Builder()
            try {
                // A failure here is only logged, so the context can still be built from the OS and
                // keystore certificates.
                builder.addPlatformTrustedCertificates()
            } catch (e: Exception) {
                Logger.error(e, "Platform certificates are inaccessible")
            }

            for (trustedCertificate in NativeTrustedCertificates.getCustomOsSpecificTrustedCertificates()) {
                builder.addTrustedCertificate(trustedCertificate)
            }

            try {
                // Cleared first so aliases from an earlier keystore do not survive when the
                // keystore is now missing, unset or unreadable.
                customCertificates.clear()
                val settings = settingsManager.settings.value
                val keystore = settings.network.keystore?.location

                if (!keystore.isNullOrEmpty()) {
                    val keystoreFile = File(keystore)
                    if (keystoreFile.exists()) {
                        Logger.warn("Adding trusted certificate from $keystoreFile")
                        // A missing password becomes an empty char array rather than a null.
                        val password = settings.network.keystore?.password.orEmpty()
                        val trustedCertificate =
                            KeyStore.getInstance(keystoreFile, password.toCharArray())
                        addCertificatesFromKeystore(builder, trustedCertificate, "trusted")

                        // Every alias is recorded, including entries that
                        // addCertificatesFromKeystore skipped as invalid or not X.509.
                        for (alias in trustedCertificate.aliases()) {
                            customCertificates.add(alias)
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.error(e, "User certificates are inaccessible")
            }

            try {
                val certificates = builder.build()
                val customTrustManager =
                    CustomTrustManager(certificates.trustManager, this@CertificateManagerImpl)
                val keyManager = TlsUtil.newKeyManager(null, null)

                val sslContext = SSLContext.getInstance("TLS")
                sslContext.init(arrayOf(keyManager), arrayOf(customTrustManager), SecureRandom())

                val sslSocketFactory = sslContext.socketFactory
                CertificateManagerContext(
                    sslContext,
                    sslSocketFactory,
                    customTrustManager,
                )
            } catch (t: Throwable) {
                Logger.error(t, "Failed to setup certificates")
                null
            }
        }
    }

    /**
     * Adds each valid X.509 entry of the keystore to the builder; a bad entry is skipped on its
     * own and does not stop the rest.
     */
    private fun addCertificatesFromKeystore(
        builder: HandshakeCertificates.Builder, trustedCertificate: KeyStore, type: String
    ) {
        var added = 0
        for (alias in trustedCertificate.aliases()) {
            val certificate = trustedCertificate.getCertificate(alias)
            if (certificate is X509Certificate) {
                try {
                    // Throws for a certificate that is expired or not yet valid, which sends it to
                    // the skip branch.
                    certificate.checkValidity()
                    Logger.trace(
                        "Adding $type certificate $alias (${certificate.subjectX500Principal.name})",
                    )
                    builder.addTrustedCertificate(certificate)
                    added++
                } catch (t: Throwable) {
                    Logger.debug(
                        t,
                        "Skipping invalid certificate $alias (${certificate.subjectX500Principal.name})",
                    )
                }
            } else {
                Logger.error("Certificate $alias is not a X509 Certificate")
            }
        }
        Logger.info("Added $added $type certificates")
    }

    suspend fun acceptCertificate(alias: String, accept: Boolean) = lock.withLock {
        assertNotMainThread("java.io.File.exists()")
        // Removed before the accept check, so each prompt is answered at most once; a second
        // answer for the same alias only logs an error.
        val certificate = pendingCertificates.remove(alias)
        if (certificate == null) {
            Logger.error("Cannot find pending certificate $alias")
            return@withLock
        }

        if (!accept) {
            rejectedCertificates.add(certificate.encoded.sha256().toHexString())
            Logger.info("Untrusted certificate $alias rejected")
            return@withLock
        }

        try {
            Logger.info("Storing accepted certificate $alias: $certificate")
            val keystore =
                settingsManager.settings.value.network.keystore?.location ?: ""
            // Without a usable configured keystore, fall back to cacerts and remember it in the settings
            val keystoreFile = File(keystore).takeIf { keystore.isNotEmpty() && it.exists() }
                ?: run {
                    settingsManager.updateSettings {
                        it.copy(
                            network = it.network.copy(
                                keystore = KeystoreSettings(
                                    cacerts.toString(),
                                    it.network.keystore?.password?.nullIfEmpty
                                        ?: "changeit",
                                ),
                            ),
                        )
                    }
                    cacerts.toFile()
                }
            // Read again after the possible settings update so the password matches the one just
            // saved.
            val keystorePassword =
                settingsManager.settings.value.network.keystore?.password?.toCharArray()
                    ?: "".toCharArray()

            // When the file does not exist yet, an empty JKS store is created and written below.
            val store = if (keystoreFile.exists()) {
                KeyStore.getInstance(keystoreFile, keystorePassword)
            } else {
                KeyStore.getInstance("JKS").apply { load(null, keystorePassword) }
            }

            store.setCertificateEntry(alias, certificate)
            // Rewrites the whole keystore file, then emits while still holding the lock, so
            // collectors reload only after the certificate is on disk.
            keystoreFile.outputStream().use { store.store(it, keystorePassword) }
            _certificatesChanged.emit(Unit)
        } catch (t: Throwable) {
            Logger.warn(t, "Unable to store accepted certificate $alias")
        }
    }

    suspend fun addPendingCertificate(certificate: X509Certificate) = lock.withLock {
        val id = certificate.encoded.sha256()

        if (rejectedCertificates.contains(id.toHexString())) return@withLock

        // Keeps only ASCII letters and digits, lowercased; for example "CN=Example Corp, O=Org"
        // becomes "cnexamplecorporg".
        val cleanSubject = certificate.subjectX500Principal.name.replace(Regex("[^a-zA-Z0-9]"), "")
            .lowercase()

        // Alias: start of the cleaned subject plus start of the SHA-256 fingerprint
        val alias = cleanSubject.take(7) + "-" + id.toHexString().take(8)

        // The alias format matches what acceptCertificate stores, so a certificate already saved
        // in the configured keystore is not prompted for again.
        if (pendingCertificates.containsKey(alias) || customCertificates.contains(alias)) return@withLock

        val now = Clock.System.now()
        // Certificates outside their validity window are dropped without being marked rejected, so
        // they are checked again on each later call.
        if (certificate.notAfter.asInstant < now || certificate.notBefore.asInstant > now) {
            Logger.info(
                "Certificate ${certificate.subjectX500Principal.name} is expired or not yet valid: ${certificate.notBefore} - ${certificate.notAfter}",
            )
            return@withLock
        }

        // Stored before the prompt is raised so that acceptCertificate can find it by alias once
        // the user answers.
        pendingCertificates[alias] = certificate
        Logger.info("Prompt user action for untrusted certificate $alias")
        untrustedCertificateHandler.addPrompt(
            CertificateTrustRequest(
                alias,
                certificate.subjectX500Principal.name,
                certificate.issuerX500Principal.name,
                certificate.notBefore.toString(),
                certificate.notAfter.toString(),
                fingerprint(id),
            ),
        )
    }
}
