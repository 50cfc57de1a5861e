package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.LicenseAgreement
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.coroutines.flow.first

/**
 * Asks the user to accept a tool's licence before it is installed: the licence takes over the main
 * window (a [UIModalState.LicenseAgreement]) until it is accepted or declined.
 */
class UILicenseAgreementManager(
    private val uiGlobalState: UIGlobalState,
    private val licenseAgreementManager: LicenseAgreementManager,
) {
    /** True when the tool may be installed: it has no required licence, it was accepted before, or the user accepts it now. */
    suspend fun acceptLicenseAgreement(toolName: String, licenseAgreement: LicenseAgreement?): Boolean {
        if (licenseAgreement == null || !licenseAgreement.required) return true
        if (licenseAgreementManager.isAccepted(licenseAgreement)) return true
        return showLicenseAndAwaitAcceptance(toolName, licenseAgreement)
    }

    suspend fun acceptLicenseAgreement(toolBuild: ToolBuild): Boolean =
        acceptLicenseAgreement(toolBuild.tool.name, toolBuild.tool.licenseAgreement)

    /** Shows the licence and waits until the user answers; true when it was accepted. */
    suspend fun showLicenseAndAwaitAcceptance(toolName: String, licenseAgreement: LicenseAgreement): Boolean {
        val shown = UIModalState.LicenseAgreement(licenseAgreement, toolName)
        uiGlobalState.updateState { shown }
        uiGlobalState.state.first { it != shown }
        return licenseAgreementManager.isAccepted(licenseAgreement)
    }
}
