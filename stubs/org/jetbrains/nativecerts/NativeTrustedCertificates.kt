// Stand-in for the native trusted certificates library (not served by a registry): the certificates
// an administrator added to the operating system's trust store, beyond the ones the JDK ships. Here
// read from the local trust anchor folders of Linux; other systems give none.
package org.jetbrains.nativecerts

import java.nio.file.Files
import java.nio.file.Path
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import org.tinylog.kotlin.Logger

object NativeTrustedCertificates {
  private val anchorFolders = listOf(
    "/usr/local/share/ca-certificates",
    "/etc/pki/ca-trust/source/anchors",
    "/etc/ca-certificates/trust-source/anchors",
  )

  @JvmStatic
  fun getCustomOsSpecificTrustedCertificates(): Collection<X509Certificate> {
    if (!System.getProperty("os.name").lowercase().startsWith("linux")) return emptySet()
    val factory = CertificateFactory.getInstance("X.509")
    val result = LinkedHashSet<X509Certificate>()
    for (folder in anchorFolders.map { Path.of(it) }.filter { Files.isDirectory(it) }) {
      Files.walk(folder).use { files ->
        files.filter { Files.isRegularFile(it) && (it.toString().endsWith(".crt") || it.toString().endsWith(".pem")) }.forEach { file ->
          try {
            Files.newInputStream(file).use { input ->
              factory.generateCertificates(input).filterIsInstance<X509Certificate>().forEach { result.add(it) }
            }
          } catch (e: Exception) {
            Logger.warn(e, "Can't read certificate $file")
          }
        }
      }
    }
    return result
  }
}
