/*
 * Renders a services tab with two sections, both narrowed by a text filter: one for connected
 * service instances and a collapsible "Available" one for visible services that have no instance
 * yet. ServicesList reads instances, service generators and stored preferences from composition
 * locals as Compose state, so it recomposes when they change. Clicking a connected instance logs a
 * usage event and opens its URL. An available service either sets a sign-in flag or logs an event
 * and is added through the service manager in a coroutine. Removal goes through a confirmation
 * dialog driven by saved state, and the private composables build the rows and their context
 * menus.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.toolbox.datamodel.DataloreServiceInstance
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.ex.compose.unit
import com.jetbrains.toolbox.datamodel.Service
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalServiceManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalStorageManager
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.LargeItem
import com.jetbrains.toolbox.ui.components.layout.defaultGatewayItemContentPadding
import com.jetbrains.toolbox.ui.components.layout.defaultItemContentPadding
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuSeparator
import org.jetbrains.crystal.SectionIsland
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.onSecondaryClick
import org.jetbrains.crystal.layout.CollapsibleColumn
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Top-level list. The filter narrows both sections and also decides whether the Available section
 * starts expanded. The item padding is passed unchanged to every row in both sections.
 */
@Composable
fun ServicesList(
    filter: String = "",
    itemContentPadding: PaddingValues = defaultGatewayItemContentPadding,
) {
    val statisticsManager = LocalStatisticsManager.current
    val uriHandler = LocalUriHandler.current
    val serviceManager = LocalServiceManager.current
    val storageManager = LocalStorageManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    // Both collectAsState calls subscribe to the managers' state, so any change to storage or to
    // the instance list recomposes the whole list.
    val storage by storageManager.storage.collectAsState()
    val allServiceInstances by serviceManager.serviceInstances.collectAsState()
    // Instances whose parent service is not visible are dropped before filtering, so they appear
    // in neither section.
    val serviceInstances by derivedStateOf { allServiceInstances.filter { it.parent.visible } }


    val localScope = rememberCoroutineScope()
    // Holds the instance whose disconnection is waiting for confirmation. Null means no dialog,
    // and any non-null value makes the dialog at the end of this function appear.
    var disconnectServiceDialogState by rememberSaveable { mutableStateOf<ServiceInstance?>(null) }
    var connectServiceDialogState by rememberSaveable { mutableStateOf(false) }
    // Keyed on the filter, so the expansion flag is rebuilt whenever the filter text changes. A
    // non-empty filter forces the section open so matches are visible; otherwise the stored
    // preference decides. Example: with an empty filter and a stored false the section starts
    // collapsed, and typing "d" reopens it.
    var availableServicesExpandedState by remember(filter) {
        mutableStateOf(filter.isNotEmpty() || storage.displayAvailableServices)
    }

    val connectedServices = serviceInstances.filter { it.matches(filter) }
    // A generator is listed only if it is visible, has no visible instance whose parent is the
    // same object (checked with ===), and matches the filter. Example: if generators A and B are
    // visible and one instance has parent A, only B is offered.
    val availableServiceGenerators = serviceManager.serviceGenerators
        .filter { it.visible }
        .filterNot { service -> serviceInstances.any { it.parent === service } }
        .filter { it.matches(filter, i18n) }

    // When both lists end up empty, a placeholder is shown instead of the scrollable column.
    if (connectedServices.isEmpty() && availableServiceGenerators.isEmpty()) {
        NoContent(i18n.tr("No services found"))
        return
    }

    ScrollableColumn(Modifier.fillMaxSize(), PaddingValues()) {
        VerticalZebra(1.unit) {

                if (connectedServices.isNotEmpty()) {
                    SectionIsland {
                        Column {
                            for (instance in connectedServices) {
                                // Only DataloreServiceInstance has a branch, so instances of any
                                // other type produce no row.
                                when (instance) {
                                    is DataloreServiceInstance -> ConnectedDataloreItem(
                                        instance,
                                        contentPadding = itemContentPadding,
                                        onRunRequest = { _, generator ->
                                            localScope.launch {
                                                // Logging and opening run in one coroutine, so the
                                                // URL is opened only after the log call returns. The
                                                // launcher argument is ignored here; only the
                                                // generator is recorded.
                                                statisticsManager.logger.logVararg(Fus.Counters.UI.servicesActions) {
                                                    action = FusEnums.UIAction.OPEN
                                                    this.generator = generator
                                                    service = instance.parent.fusId
                                                    source = FusEnums.UISource.SERVICE_TAB
                                                }
                                                uriHandler.openUri(instance.url)
                                            }
                                        },
                                        onDisconnectRequest = {
                                            disconnectServiceDialogState = instance
                                        },
                                    )
                                }
                            }
                        }
                    }
                }


            if (availableServiceGenerators.isNotEmpty()) {
                SectionIsland {

                    // The argument passed to onExpandedChange is ignored and the flag is simply
                    // toggled. The new value is copied into a local before launching, so the
                    // coroutine stores the value from the moment of the click.
                    CollapsibleColumn(
                        header = { Text(i18n.tr("Available")) },
                        title = i18n.tr("Available"),
                        expanded = availableServicesExpandedState,
                        onExpandedChange = {
                            availableServicesExpandedState = !availableServicesExpandedState
                            val expanded = availableServicesExpandedState
                            localScope.launch {
                                // The stored flag is set to the new local state, so it follows
                                // the user's action.
                                storageManager.update { it.copy(displayAvailableServices = expanded) }
                            }
                        },
                    ) {
                        for (service in availableServiceGenerators) {
                            // Each service's info is collected separately. Both this subscription
                            // and the menu flag below are tied to the item's position in the loop.
                            val serviceInfo = service.info.collectAsState().value
                            val contextMenuExpandedState = remember { mutableStateOf(false) }

                            // A secondary click opens the context menu through a flag that is
                            // shared with DisconnectedServiceMenu. A primary click navigates to
                            // the service's overview screen.
                            LargeItem(
                                modifier = Modifier.onSecondaryClick { contextMenuExpandedState.value = true },
                                onClick = { navigator.navigate(Screen.ServiceOverview(service.id)) },
                                contentPadding = itemContentPadding,
                                title = { Text(serviceInfo.name) },
                                icon = {
                                    ImageFromDataUrl(
                                        url = serviceInfo.icon,
                                        modifier = Modifier.size(it),
                                        altText = i18n.tr("{{service}} logo", "service" to serviceInfo.name),
                                    )
                                },
                                description = {
                                    Text(i18n.tr(serviceInfo.description))
                                },
                                actions = {
                                    if (service.requiresLogin) {
                                        // Services that require login get a sign-in button that
                                        // only sets the connect flag instead of adding the
                                        // service.
                                        Button(i18n.tr("Sign in…")) {
                                            connectServiceDialogState = true
                                        }
                                    } else {
                                        Button(i18n.tr("Open…")) {
                                            // The ADD event is logged synchronously in the click
                                            // handler. addService is launched in a coroutine so
                                            // the handler itself never suspends.
                                            statisticsManager.logger.logVararg(Fus.Counters.UI.servicesActions) {
                                                action = FusEnums.UIAction.ADD
                                                generator = FusEnums.UIGenerator.MOUSE
                                                this.service = service.fusId
                                                source = FusEnums.UISource.SERVICE_TAB
                                            }

                                            localScope.launch { serviceManager.addService(service) }
                                        }
                                    }

                                    Spacer(Modifier.width(0.5.unit))

                                    DisconnectedServiceMenu(
                                        service = serviceInfo,
                                        contextExpandedState = contextMenuExpandedState,
                                    )
                                }
                            )
                        }
                    }
                }
            }

        }
    }



    // The dialog's title, action name and message depend on requiresLogin: "Sign out" for login
    // services, "Remove" for the others. Confirming launches the disconnect and clears the state
    // at once, so the dialog closes without waiting for the disconnect to finish. Dismissing only
    // clears the state.
    disconnectServiceDialogState?.let { serviceInstance ->
        val actionName =
            if (serviceInstance.parent.requiresLogin) i18n.tr("Sign out") else i18n.tr("Remove")
        Dialog(
            title = actionName,
            onConfirm = { _ ->
                localScope.launch { serviceManager.disconnect(serviceInstance) }
                disconnectServiceDialogState = null
            },
            onDismiss = { disconnectServiceDialogState = null },
            dismissText = i18n.tr("Cancel"),
            content = {
                Text(
                    if (serviceInstance.parent.requiresLogin) {
                        i18n.tr(
                            "Are you sure you want to sign out of {{service}}?",
                            "service" to serviceInstance.name,
                        )
                    } else {
                        i18n.tr(
                            "Are you sure you want to remove {{service}}?",
                            "service" to serviceInstance.name,
                        )

                    }
                )
            },
        )
    }

}


/**
 * Row for one connected instance. Its primary click and the menu's "Open in browser" both call
 * onRunRequest with Browser and MOUSE. The description shows the instance's domain followed by a
 * link icon.
 */
@Composable
private fun ConnectedDataloreItem(
    instance: DataloreServiceInstance,
    contentPadding: PaddingValues = defaultItemContentPadding,
    onRunRequest: (Launcher, FusEnums.UIGenerator) -> Unit,
    onDisconnectRequest: () -> Unit,
) {
    // Name and icon come from the parent service's info state, so they update when that service's
    // info changes.
    val serviceInfo by instance.parent.info.collectAsState()
    val i18n = LocalI18n.current

    // This flag is shared by the row's secondary click and ConnectedDataloreMenu, so either one
    // can open the same menu.
    val contextMenuExpandedState = remember { mutableStateOf(false) }

    LargeItem(
        modifier = Modifier.onSecondaryClick { contextMenuExpandedState.value = true },
        onClick = {
            onRunRequest(Launcher.Browser, FusEnums.UIGenerator.MOUSE)

        },
        contentPadding = contentPadding,
        title = {
            ItemTitle(serviceInfo.name)
        },
        icon = {
            ImageFromDataUrl(
                url = serviceInfo.icon,
                modifier = Modifier.size(it),
                altText = i18n.tr("{{service}} logo", "service" to serviceInfo.name),
            )
        },
        description = {
            TextWithLinkIcon(instance.domain)
        },
        actions = {
            ConnectedDataloreMenu(
                serviceInfo,
                onRunRequest = onRunRequest,
                onDisconnectRequest = onDisconnectRequest,
                contextExpandedState = contextMenuExpandedState,
            )
        }
    )
}

/**
 * Appends an inline tag that TaggedText replaces with the external-link icon registered under the
 * same key. The hand cursor signals that the text acts as a link.
 */
@Composable
private fun TextWithLinkIcon(text: String) {
    TaggedText(
        text = "$text [icon]link-icon[/icon]",
        modifier = Modifier.cursor(PointerIcon.Hand),
        tags = mapOf(
            "link-icon" to @Composable {
                // Passing null as the second argument gives the icon no description of its own.
                Icon(
                    GenericImageKeys.externalLink,
                    null,
                )
            }
        ),
    )
}

/**
 * Builds the menu for a connected instance: open in browser, about, a separator, then remove.
 * Remove calls onDisconnectRequest, which in ServicesList only fills the dialog state, so removal
 * is always confirmed first.
 */
@Composable
private fun ConnectedDataloreMenu(
    service: Service,
    onRunRequest: (Launcher, FusEnums.UIGenerator) -> Unit,
    onDisconnectRequest: () -> Unit,
    contextExpandedState: MutableState<Boolean>,
) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current

    val items = listOf(
        MenuItem(
            text = i18n.tr("Open in browser"), onClick = {
                onRunRequest(Launcher.Browser, FusEnums.UIGenerator.MOUSE)
            },
            content = {
                Row {
                    // Custom item content: the label, a small gap, then a 2-unit external-link
                    // icon.
                    Text(i18n.tr("Open in browser"))
                    Spacer(Modifier.width(0.25.unit))
                    Icon(GenericImageKeys.externalLink, null, modifier = Modifier.size(2.unit))
                }
            },
        ),
        MenuItem(
            i18n.tr("About {{service}}", "service" to service.name),
            onClick = { navigator.navigate(Screen.ServiceOverview(service.id)) },
        ),
        MenuSeparator(),
        MenuItem(
            text = i18n.tr("Remove…"),
            onClick = onDisconnectRequest,
            isFinal = true,
            content = {
                Text(i18n.tr("Remove…"), color = CrystalPalette.Statuses.redText.current)
            },
        ),
    )

    // The menu's title names the service. Its open state is the flag owned by the calling row.
    ItemMenu(
        i18n.tr("{{service}} service actions", "service" to service.name),
        items,
        expandedState = contextExpandedState,
    )
}

/**
 * Menu for a service with no instance. Its only entry, "About", opens the service overview, the
 * same screen a primary click on the row shows.
 */
@Composable
private fun DisconnectedServiceMenu(
    service: Service,
    contextExpandedState: MutableState<Boolean>,
) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current

    val items = listOf(
        MenuItem(i18n.tr("About"), onClick = { navigator.navigate(Screen.ServiceOverview(service.id)) }),
    )

    // Uses the same title format and shared-flag handling as the connected menu, so both menus
    // open and close in the same way.
    ItemMenu(
        i18n.tr("{{service}} service actions", "service" to service.name),
        items,
        expandedState = contextExpandedState,
    )
}
