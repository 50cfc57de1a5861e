package com.jetbrains.toolbox

import com.jetbrains.toolbox.desktop.Point

/**
 * Small windows the program opens on request, e.g. from an IDE.
 */
interface PopupWindows {
    /**
     * Shows the welcome popup of the tool on channel [channelId] at [location], or centred on the
     * screen when no location is given.
     */
    suspend fun showProjectPopup(channelId: String, location: Point? = null)

    /**
     * A plain popup for trying the popup windows out.
     */
    suspend fun showDummyPopup()
}
