/*
 * Renders the join-enterprise proposal by building a join model for the screen's config URL and
 * connection flag, bound to this composition's coroutine scope, and showing JoinEnterpriseScreen
 * with it.
 */
package com.jetbrains.toolbox.ui.components.layout.views.renderers

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.JoinEnterpriseScreen

class ProposeEnterpriseConfigRenderer(
    private val toolboxAppViewManager: ToolboxAppViewManager,
) : UiRenderer<Screen.ProposeEnterpriseConfig> {

    @Composable
    override fun render(data: Screen.ProposeEnterpriseConfig) {
        // Coroutines launched in this scope are cancelled when render leaves the composition.
        val coroutineScope = rememberCoroutineScope()
        // A new model is built only when the URL, the flag or the scope changes, and otherwise
        // each recomposition reuses the same one.
        val model = remember(data.configUrl, data.cwmConnectionAfterJoin, coroutineScope) {
            toolboxAppViewManager.joinEnterprise(
                data.configUrl,
                data.cwmConnectionAfterJoin,
                coroutineScope
            )
        }
        JoinEnterpriseScreen(ViewScope, model)
    }
}
