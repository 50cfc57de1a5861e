package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.LicenseAgreement
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.coroutines.flow.first

/**
 * Asks the user to accept a tool's licence agreement before it is installed: the main window shows the
 * agreement ([UIModalState.LicenseAgreement]) until the user accepts or declines it.
 */
class UILicenseAgreementManager(
    private val uiGlobalState: UIGlobalState,
    private val licenseAgreementManager: LicenseAgreementManager,
) {
    /** True when the tool has no agreement, it was accepted before, or the user accepts it now. */
    suspend fun acceptLicenseAgreement(toolName: String, licenseAgreement: LicenseAgreement?): Boolean {
        if (licenseAgreement == null || licenseAgreementManager.isAccepted(licenseAgreement)) return true
        return showLicenseAndAwaitAcceptance(toolName, licenseAgreement)
    }

    suspend fun acceptLicenseAgreement(toolBuild: ToolBuild): Boolean =
        acceptLicenseAgreement(toolBuild.tool.name, toolBuild.tool.licenseAgreement)

    /** Shows the agreement and waits until its screen closes; true when it was accepted. */
    suspend fun showLicenseAndAwaitAcceptance(toolName: String, licenseAgreement: LicenseAgreement): Boolean {
        uiGlobalState.updateState { UIModalState.LicenseAgreement(licenseAgreement, toolName) }
        uiGlobalState.state.first { it !is UIModalState.LicenseAgreement }
        return licenseAgreementManager.isAccepted(licenseAgreement)
    }
}
