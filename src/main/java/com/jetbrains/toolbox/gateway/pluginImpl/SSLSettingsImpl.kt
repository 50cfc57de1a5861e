/*
 * Exposes the certificate manager's current SSL context as a socket factory and trust manager,
 * reading it again on each property access, and forwards the manager's certificate-change flow.
 */
package com.jetbrains.toolbox.gateway.pluginImpl

import com.jetbrains.toolbox.api.core.auth.SSLSettings
import com.jetbrains.toolbox.network.CertificateManager
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.flow.Flow

internal class SSLSettingsImpl(private val manager: CertificateManager) : SSLSettings {
  /**
   * Both properties are null whenever currentContext() returns null.
   */
  override val socketFactory: SSLSocketFactory?
    get() = manager.currentContext()?.sslSocketFactory

  override val trustManager: X509TrustManager?
    get() = manager.currentContext()?.trustManager

  override val certificatesChanged: Flow<Unit>
    get() = this.manager.certificatesChanged
}
