package com.jetbrains.toolbox.enterprise.tools

import com.jetbrains.toolbox.datamodel.LicenseAgreement
import com.jetbrains.toolbox.enterprise.rest.AutoInstalledToolV2
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.SharedFlow

/** Installs the tools the organisation requires on every machine. */
interface EnterpriseToolInstaller {
    /** Asks the user to accept a tool's licence agreement before it is installed. */
    val eventsFlow: SharedFlow<ShowLicenseAgreement>

    fun installAutoInstalledTools(tools: List<AutoInstalledToolV2>)
}

/** Completing [deferred] with true installs the tool, with false skips it. */
data class ShowLicenseAgreement(
    val displayName: String,
    val licenseAgreement: LicenseAgreement,
    val deferred: CompletableDeferred<Boolean>,
)
