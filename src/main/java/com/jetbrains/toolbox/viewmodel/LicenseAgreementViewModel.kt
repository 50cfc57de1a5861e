/*
 * Closes a license agreement modal: accept first records acceptance through the manager, decline
 * records nothing, and both then set the UI state back to Normal.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.datamodel.LicenseAgreement

class LicenseAgreementViewModel(
    private val licenseAgreement: LicenseAgreement,
    val toolName: String,
    private val licenseAgreementManager: LicenseAgreementManager,
    private val uiGlobalState: UIGlobalState,
) {

    val htmlText: String
        get() = licenseAgreement.fullHtml

    fun decline() {
        uiGlobalState.updateState { state ->
            if (state is UIModalState.LicenseAgreement) {
                // Only a LicenseAgreement state is replaced, so a late call leaves any other modal
                // state as it is.
                UIModalState.Normal
            } else {
                state
            }
        }
    }

    fun accept() {
        // Acceptance is recorded before the modal closes, so the state change never happens
        // without it.
        licenseAgreementManager.acceptLicenseAgreement(licenseAgreement)

        uiGlobalState.updateState { state ->
            if (state is UIModalState.LicenseAgreement) {
                UIModalState.Normal
            } else {
                state
            }
        }
    }
}
