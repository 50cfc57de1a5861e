/*
 * Holds whether the license limit is exceeded as a state flow that starts false. Because StateFlow
 * conflates equal values, collectors see only actual changes made through
 * updateLicenseLimitStatus.
 */
package com.jetbrains.toolbox.enterprise

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class EnterpriseLicenseLimitStatusManager : EnterpriseLicenseLimitStatusProvider {
  private val _isLicenseLimitExceeded = MutableStateFlow(false)
  override val isLicenseLimitExceeded: StateFlow<Boolean> = _isLicenseLimitExceeded.asStateFlow()

  fun updateLicenseLimitStatus(isExceeded: Boolean) {
    _isLicenseLimitExceeded.value = isExceeded
  }
}
