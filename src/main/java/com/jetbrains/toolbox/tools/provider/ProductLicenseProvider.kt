package com.jetbrains.toolbox.tools.provider

import kotlinx.coroutines.flow.StateFlow

/** A licence the user holds: the product's name, its code when the licence names one, and the licence type. */
data class ProductLicense(val displayName: String, val code: String?, val type: String)

/** Which of the offered subscriptions (the program's own, DUL) the user's licences cover, and the licences in [list]. */
data class ProductLicenseState(val app: Boolean = false, val dul: Boolean = false, val list: List<ProductLicense> = emptyList())

/** The subscriptions the user holds a licence for, kept up to date with the licences. */
interface ProductLicenseProvider {
    val state: StateFlow<ProductLicenseState>
}
