/*
 * Tracks which license agreements the user has accepted by storing a SHA-256 hex digest of each
 * agreement's full HTML in the shared Storage state flow, so any change to the HTML text counts as
 * a new, unaccepted agreement.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.security.sha256
import com.jetbrains.toolbox.settings.Storage
import com.jetbrains.toolbox.datamodel.LicenseAgreement
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class LicenseAgreementManagerImpl(private val storage: MutableStateFlow<Storage>) : LicenseAgreementManager {

  override fun isAccepted(licenseAgreement: LicenseAgreement): Boolean {
    return getSha256(licenseAgreement) in storage.value.acceptedLicenseAgreementHashes
  }

  override fun acceptLicenseAgreement(licenseAgreement: LicenseAgreement) {
    // The hash is computed inside the update lambda, and a hash already present returns the same
    // Storage, leaving the flow value unchanged.
    storage.update {
      val licenseAgreementSha256 = getSha256(licenseAgreement)
      if (licenseAgreementSha256 !in it.acceptedLicenseAgreementHashes) {
        it.copy(acceptedLicenseAgreementHashes = it.acceptedLicenseAgreementHashes + licenseAgreementSha256)
      } else {
        it
      }
    }
  }

  private fun getSha256(licenseAgreement: LicenseAgreement): String {
    return licenseAgreement.fullHtml.toByteArray().sha256().toHexString()
  }
}
