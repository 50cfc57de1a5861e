/*
 * Extra tray menu entry with a localized name, an availability flag and run().
 */
package com.jetbrains.toolbox.desktop.tray

import com.jetbrains.toolbox.api.localization.LocalizableString

interface TrayMenuExtraItem : Runnable {
    val name: LocalizableString
    val available: Boolean

}
