/*
 * Empty marker type that onboarding action renderers receive as their receiver.
 */
package com.jetbrains.toolbox.ui.widget.spec

interface WidgetOnboardingActionScope
