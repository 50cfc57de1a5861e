/*
 * Loads the language's AWT resource bundle and hands it to the toolkit as platform resources, so
 * hotkey names follow that language; any failure is logged rather than thrown.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.datamodel.UILanguage
import org.tinylog.kotlin.Logger
import sun.awt.AWTAccessor

object HotkeyNameManagerImpl : HotkeyNameManager {
  override fun setHotkeysNames(language: UILanguage) {
    try {
      val bundle = language.lazyAwtResourceBundle()
      AWTAccessor.getToolkitAccessor().setPlatformResources(bundle)
    } catch (t: Throwable) {
      Logger.error(t, "Hotkeys names aren't set to $language: ${t.message}")
    }
  }
}
