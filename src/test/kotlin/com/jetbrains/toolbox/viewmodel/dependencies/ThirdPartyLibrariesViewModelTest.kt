/*
 * Loads the third-party libraries list and expects exactly one entry named Koin with a non-empty
 * licence and a version.
 */
package com.jetbrains.toolbox.viewmodel.dependencies

import kotlin.test.Test
import kotlin.test.assertTrue

class ThirdPartyLibrariesViewModelTest {
    @Test
    fun `the licences screen lists the shipped libraries from the resource`() {
        val libraries = ThirdPartyLibrariesViewModel().state.thirdPartyLibraries
        val koin = libraries.single { it.name == "Koin" }
        assertTrue(koin.license!!.isNotEmpty() && koin.version != null)
    }
}
