/*
 * Models the four states the self-update menu item can show. Each state fixes the telemetry item
 * type, the icon and whether the item can be clicked. Every state carries the version string, and
 * only DownloadingUpdate adds a progress value. The two in-progress states, DownloadingUpdate and
 * Updating, are disabled, while DownloadAvailable and RestartToUpdate are enabled. Because the
 * class is sealed, a when over it can cover all four cases.
 */
package com.jetbrains.toolbox.ui.components

import com.jetbrains.toolbox.fus.FusEnums.MainMenuItems
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys

/**
 * State for [SelfUpdateMenuItem]
 */
sealed class SelfUpdateMenuState(val version: String) {
    /** fusType is used for reporting telemetry events that describe what kind of items user use */
    abstract val fusType: MainMenuItems
    /**
     * Three states share the download icon. Only RestartToUpdate uses the restart icon.
     */
    abstract val iconKey: ImageKey
    abstract val enabled: Boolean

    class DownloadAvailable(version: String) : SelfUpdateMenuState(version) {
        override val fusType: MainMenuItems = MainMenuItems.DOWNLOAD_UPDATE
        override val iconKey: ImageKey = GenericImageKeys.download
        override val enabled: Boolean = true
    }

    /**
     * progressInPercents is stored exactly as given, with no range check in this class.
     */
    class DownloadingUpdate(version: String, val progressInPercents: Int) : SelfUpdateMenuState(version) {
        override val fusType: MainMenuItems = MainMenuItems.DOWNLOADING_UPDATE
        override val iconKey: ImageKey = GenericImageKeys.download
        override val enabled: Boolean = false
    }

    class RestartToUpdate(version: String) : SelfUpdateMenuState(version) {
        override val fusType: MainMenuItems = MainMenuItems.RESTART_TO_COMPLETE_UPDATE
        override val iconKey: ImageKey = GenericImageKeys.restart
        override val enabled: Boolean = true
    }

    class Updating(version: String) : SelfUpdateMenuState(version) {
        override val fusType: MainMenuItems = MainMenuItems.UPDATING
        override val iconKey: ImageKey = GenericImageKeys.download
        override val enabled: Boolean = false
    }
}
