/*
 * Contract for applying hotkey display names for a UI language; DUMMY does nothing.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.datamodel.UILanguage

interface HotkeyNameManager {
  object DUMMY : HotkeyNameManager {
    override fun setHotkeysNames(language: UILanguage) {}
  }
  fun setHotkeysNames(language: UILanguage)
}
