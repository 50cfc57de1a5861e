/*
 * Renders the overview of one service, found by id among the generators supplied through
 * LocalServiceManager. When a match exists, its info flow is observed so the view title follows
 * the service name, and the ServiceOverview view is drawn with that generator; otherwise
 * NavigateBackEffect is emitted instead.
 */
package com.jetbrains.toolbox.ui.components.layout.views.renderers

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.ui.LocalServiceManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitle
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitleEffect
import com.jetbrains.toolbox.ui.navigation.NavigateBackEffect
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.ServiceOverview

class ServiceOverviewRenderer : UiRenderer<Screen.ServiceOverview> {
    @Composable
    override fun render(data: Screen.ServiceOverview) {
        val serviceManager = LocalServiceManager.current
        // If two generators share an id, the first matching one wins.
        val serviceGenerator =
            serviceManager.serviceGenerators.firstOrNull { it.id == data.serviceId }
        if (serviceGenerator == null) {
            NavigateBackEffect()
        } else {
            // collectAsState recomposes on each new info value, which keeps the title current when
            // the name changes.
            val serviceInfo by serviceGenerator.info.collectAsState()

            ViewTitleEffect(ViewTitle(notr(serviceInfo.name)))

            ServiceOverview(ViewScope, serviceGenerator)
        }
    }
}
