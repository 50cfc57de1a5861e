package com.jetbrains.toolbox.tools.provider

import kotlinx.coroutines.flow.StateFlow

/** A licence the user holds: the product's name, its code when the licence names one, and the licence type. */
data class ProductLicense(val displayName: String, val code: String?, val type: String)

/**
 * Which of the offered subscriptions (All Products, DUL) the user's licences in force cover, whether a paid licence of the
 * program's own product code (TBA) is in force, and the licences in [list].
 */
data class ProductLicenseState(val app: Boolean = false, val dul: Boolean = false, val list: List<ProductLicense> = emptyList(), val paidTba: Boolean = false)

/** The subscriptions the user holds a licence for, kept up to date with the licences. */
interface ProductLicenseProvider {
    val state: StateFlow<ProductLicenseState>
}
