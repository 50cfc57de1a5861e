package com.jetbrains.toolbox.ui.widget.components

/**
 * Resource path of the program's full logo, as the widget's onboarding shows it.
 */
const val fullLogoLargeIconPath = "app-logo/full-logo-large.svg"
