/*
 * Resolves which sidebar category, as a display name and icon, a Screen belongs to, or null when
 * none applies. Tool-related screens and recents map to fixed categories. Every gateway screen
 * resolves through its provider id against the current provider list. Rhizome-backed screens look
 * up their sidebar entity by id.
 */
package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.ui.images.getUiImage
import com.jetbrains.toolbox.platform.ui.images.uiImage
import com.jetbrains.toolbox.ui.sidebar.SidebarItemEntity

class DefaultScreenCategoryProvider(private val devenvManager: DevEnvironmentManager) : ScreenCategoryProvider {
    override fun resolve(screen: Screen): ScreenCategory? {
        return when (screen) {
            Screen.Main, is Screen.ProposeInstall, is Screen.InstalledToolMeta, is Screen.NewToolVersions ->
                ScreenCategory(
                    name = "Tools".trl(),
                    icon = GenericImageKeys.local.getUiImage()
                )

            Screen.Recents ->
                ScreenCategory(
                    name = "Recents".trl(),
                    icon = GenericImageKeys.running.getUiImage()
                )

            is Screen.GatewayProvider -> getCategoryForGateway(screen.providerId)
            is Screen.GatewayEnvironment -> getCategoryForGateway(screen.providerId)
            is Screen.GatewayUiPage -> getCategoryForGateway(screen.providerId)
            is Screen.RhizomeBacked -> {
                // A screen whose id has no sidebar entity gets no category rather than a
                // placeholder.
                val entity = SidebarItemEntity.find(screen.id) ?: return null
                ScreenCategory(entity.text.notr(), entity.iconSource)
            }

            else -> null
        }
    }

    private fun getCategoryForGateway(providerId: DevEnvironmentProviderId): ScreenCategory? {
        // Reads the provider list's value at call time, so a provider absent from it yields null;
        // the icon is null when the provider has none.
        val provider = devenvManager.providers.value.firstOrNull { it.id == providerId } ?: return null
        return ScreenCategory(
            name = provider.name.notr(),
            icon = provider.icon?.uiImage
        )
    }
}
