package com.jetbrains.toolbox.api.localization

/**
 * Text shown to the user that is translated when it is shown (com.jetbrains.toolbox.i18n.localize), not when it is
 * made. The program's own kinds are in com.jetbrains.toolbox.i18n.impl.
 */
interface LocalizableString
