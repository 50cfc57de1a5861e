package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.datamodel.LicenseAgreement
import kotlinx.coroutines.CompletableDeferred

/**
 * Footer view model state
 */
class MainFooterState(
  val toolName: String,
  val licenseAgreement: LicenseAgreement,
  val isEuaAccepted: CompletableDeferred<Boolean>
)
