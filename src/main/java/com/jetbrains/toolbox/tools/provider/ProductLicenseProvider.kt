package com.jetbrains.toolbox.tools.provider

import kotlinx.coroutines.flow.StateFlow

/** Which of the offered subscriptions (the program's own, DUL) the user's licences cover. */
data class ProductLicenseState(val app: Boolean = false, val dul: Boolean = false)

/** The subscriptions the user holds a licence for, kept up to date with the licences. */
interface ProductLicenseProvider {
    val state: StateFlow<ProductLicenseState>
}
