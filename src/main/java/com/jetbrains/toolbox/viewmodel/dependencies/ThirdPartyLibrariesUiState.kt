/*
 * Holds the third-party libraries a dependencies page lists.
 */
package com.jetbrains.toolbox.viewmodel.dependencies

import com.jetbrains.toolbox.datamodel.ThirdPartyLibrary

data class ThirdPartyLibrariesUiState(val thirdPartyLibraries: List<ThirdPartyLibrary>)
