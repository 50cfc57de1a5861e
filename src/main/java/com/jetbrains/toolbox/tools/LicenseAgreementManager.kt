package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.datamodel.LicenseAgreement

/**
 * Remembers which licence agreements the user accepted.
 */
interface LicenseAgreementManager {
    fun isAccepted(licenseAgreement: LicenseAgreement): Boolean

    fun acceptLicenseAgreement(licenseAgreement: LicenseAgreement)
}
