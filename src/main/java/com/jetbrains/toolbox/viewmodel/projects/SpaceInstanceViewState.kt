/*
 * Value holder describing one instance by domain, URL and organization name.
 */
package com.jetbrains.toolbox.viewmodel.projects

data class SpaceInstanceViewState(
    val domain: String,
    val instanceUrl: String,
    val organizationName: String
)
