/*
 * Renders a service's overview page: its localized HTML description, a list of extra links whose
 * clicks are logged as usage statistics, and a footer holding one primary button. ServiceOverview
 * collects the generator's info flow and passes it down. ServiceLinks reports a clicked link's
 * type back through a callback, so only ServiceOverview touches the statistics logger. The footer
 * picks a sign-in or an open button from requiresLogin and reads the generator's connected
 * instances to choose the label or the action.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.toolbox.datamodel.DataloreServiceConfig
import com.jetbrains.toolbox.datamodel.ServiceGenerator
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.tools.model.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.tools.model.ProductOverviewAdditionalLink as ToolProductOverviewAdditionalLink
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalServiceManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.ToolLink
import com.jetbrains.toolbox.ui.components.ToolLinksList
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.SimpleHtmlView

@Composable
fun ViewScope.ServiceOverview(serviceGenerator: ServiceGenerator<out ServiceInstance>) {
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    // Collected as Compose state, so the description and links recompose whenever the generator
    // publishes new info.
    val info by serviceGenerator.info.collectAsState()

    section.fill(
        footer = {
            ViewFooter(serviceGenerator)
        }
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            SimpleHtmlView(i18n.tr(info.productOverview.htmlDescription))
            separator()
            val links = info.productOverview.additionalLinks
            ServiceLinks(links) {
                statisticsManager.logger.logVararg(Fus.Counters.UI.servicesOpenWebsite) {
                    action = FusEnums.UIAction.OPEN
                    generator = FusEnums.UIGenerator.MOUSE
                    service = serviceGenerator.fusId
                    // `it` is the link's type string handed back by ServiceLinks, so each logged
                    // click carries which kind of link was opened.
                    linkType = it
                }
            }
        }
    }
}

@Composable
private fun ServiceLinks(
    links: List<ProductOverviewAdditionalLink>,
    onLinkClick: (String) -> Unit
) {
    val i18n = LocalI18n.current
    ToolLinksList {
        // Each entry emits one ToolLink, and an empty list emits none; name and URL go through
        // i18n.tr, while the raw type is kept for the click callback.
        links.map { link ->
            val toolLink = ToolProductOverviewAdditionalLink(
                link.type,
                i18n.tr(link.name),
                i18n.tr(link.link)
            )
            ToolLink(toolLink) {
                onLinkClick(link.type)
            }
        }
    }
}

@Composable
private fun ViewFooter(
    serviceGenerator: ServiceGenerator<out ServiceInstance>
) {
    val uriHandler = LocalUriHandler.current
    val serviceManager = LocalServiceManager.current
    val scope = rememberCoroutineScope()
    val serviceInstances by serviceGenerator.serviceInstances.collectAsState()
    // Remembered so the flag survives recomposition; the sign-in button sets it to true.
    var showServiceConfigDialog by remember { mutableStateOf(false) }
    // Computed from the list as of this composition, e.g. one connected instance gives true, which
    // selects the "another instance" label or opening that instance.
    val otherInstancesConnected = serviceInstances.isNotEmpty()

    if (serviceGenerator.requiresLogin) {
        val info by serviceGenerator.info.collectAsState()
        val name = info.name
        LoginFooter(
            serviceName = name,
            otherInstancesConnected = otherInstancesConnected,
        ) {
            showServiceConfigDialog = true
        }
    } else {
        OpenFooter {
            // Open the first connected instance, or connect a new one
            scope.launch {
                if (otherInstancesConnected) {
                    uriHandler.openUri(serviceInstances.first().instanceUrl)
                } else {
                    serviceManager.connect(serviceGenerator.id, DataloreServiceConfig)
                }
            }
        }
    }
}

@Composable
private fun LoginFooter(serviceName: String, otherInstancesConnected: Boolean, onConnectRequest: () -> Unit) {
    val i18n = LocalI18n.current
    // With serviceName "X" and an instance connected, this yields "Sign in to another X
    // instance…", where the pair fills the {{service}} placeholder.
    val buttonText = when(otherInstancesConnected) {
        true -> i18n.tr("Sign in to another {{service}} instance…", "service" to serviceName)
        false -> i18n.tr("Sign in to {{service}}…", "service" to serviceName)
    }

    Button(
        text = buttonText,
        primary = true,
        onClick = onConnectRequest
    )
}

@Composable
private fun OpenFooter(onConnectRequest: () -> Unit) {
    val i18n = LocalI18n.current
    // The label is fixed, and the click action comes entirely from the caller, which supplies the
    // open-or-connect behaviour.
    Button(
        text = i18n.tr("Open…"),
        primary = true,
        onClick = onConnectRequest
    )
}
