/*
 * Renders an onboarding button that opens the Learn section by performing the navigate-to-Learn
 * action. It reads the translator, action context and action scope from composition locals, looks
 * up the action entity by its id and asks the action how it presents in that context.
 */
package com.jetbrains.toolbox.feature.academy.ui

import androidx.compose.material.Text
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.platform.actions.ActionPerform
import com.jetbrains.toolbox.platform.actions.ActionPerformer
import com.jetbrains.toolbox.platform.actions.rhizome.ActionEntity
import com.jetbrains.toolbox.ui.actions.UIActions
import com.jetbrains.toolbox.ui.LocalActionContext
import com.jetbrains.toolbox.ui.LocalActionScope
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.widget.components.WidgetOnboardingActionButton
import com.jetbrains.toolbox.ui.widget.spec.WidgetOnboardingActionRenderer
import com.jetbrains.toolbox.ui.widget.spec.WidgetOnboardingActionScope

internal object LearnOnboardingRenderer : WidgetOnboardingActionRenderer {
    @Composable
    override fun WidgetOnboardingActionScope.render() {
        val i18n = LocalI18n.current
        val context = LocalActionContext.current
        val scope = LocalActionScope.current

        val entity = ActionEntity.byId(UIActions.navigateToLearn)
        // The presentation is null when no entity or action exists for the id, and it is computed
        // during composition, so a click uses the value captured at the last recomposition.
        val presentation = entity?.action?.present(context)

        WidgetOnboardingActionButton(
            {
                // A null presentation or any state other than Enabled makes the click do nothing.
                if (presentation is ActionPerform.Enabled) {
                    ActionPerformer.Default.perform(
                        presentation,
                        scope,
                        context
                    )
                }
            }
        ) {
            Text(i18n.tr("Learn programming"))
        }
    }
}
