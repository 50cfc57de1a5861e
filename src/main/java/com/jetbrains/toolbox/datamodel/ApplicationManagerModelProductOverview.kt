/*
 * Holds a product's HTML description together with its additional link entries.
 */
package com.jetbrains.toolbox.datamodel

data class ApplicationManagerModelProductOverview(
    val htmlDescription: String,
    val additionalLinks: List<ApplicationManagerModelAdditionalLink>
)
