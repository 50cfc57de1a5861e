/*
 * A scope interface exposing a single saveStep operation for callout content.
 */
package com.jetbrains.toolbox.ui.components

interface OnboardingCalloutScope {
    fun saveStep()
}
