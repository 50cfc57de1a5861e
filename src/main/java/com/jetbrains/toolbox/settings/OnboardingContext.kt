/*
 * Lists the onboarding contexts, of which Main is the only value.
 */
package com.jetbrains.toolbox.settings

enum class OnboardingContext {
  Main
}
