package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ToolDescription

/**
 * The Python IDE's community edition was folded into the one IDE under its plain name: an installed
 * community edition says so after its version. Other tools add nothing.
 */
object PyCharmRenaming {
    fun getAdditionalVersionInfo(tool: ToolDescription, i18n: I18n): String? =
        if (tool.toolId == WellKnownApplications.pyCharmCommunity) i18n.tr("Now part of the unified IDE") else null
}
