/*
 * Renders the browse-tools onboarding button, which on click runs the navigate-to-tools action
 * through the default performer. The action is looked up by id and presented against the current
 * context during composition, and the click runs it only if that presentation is enabled.
 */
package com.jetbrains.toolbox.platform.tools.ui.widget

import androidx.compose.material.Text
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.platform.actions.ActionPerform
import com.jetbrains.toolbox.platform.actions.ActionPerformer
import com.jetbrains.toolbox.platform.actions.rhizome.ActionEntity
import com.jetbrains.toolbox.ui.LocalActionContext
import com.jetbrains.toolbox.ui.LocalActionScope
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.actions.UIActions
import com.jetbrains.toolbox.ui.widget.components.WidgetOnboardingActionButton
import com.jetbrains.toolbox.ui.widget.spec.WidgetOnboardingActionRenderer
import com.jetbrains.toolbox.ui.widget.spec.WidgetOnboardingActionScope

internal object BrowseToolsOnboardingRenderer : WidgetOnboardingActionRenderer {
  @Composable
  override fun WidgetOnboardingActionScope.render() {
    val i18n = LocalI18n.current
    val actionContext = LocalActionContext.current
    val actionScope = LocalActionScope.current
    // This is null when no entity has this id or the entity has no action, and then the click does
    // nothing.
    val actionPerform = ActionEntity.byId(UIActions.navigateToTools)?.action?.present(actionContext)

    WidgetOnboardingActionButton(
      onClick = {
        if (actionPerform is ActionPerform.Enabled) {
          // Uses the scope and context captured during composition.
          ActionPerformer.Default.perform(actionPerform, actionScope, actionContext)
        }
      },
    ) {
      Text(i18n.tr("Browse tools"))
    }
  }
}
