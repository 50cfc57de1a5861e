package com.jetbrains.toolbox.licensing

import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo

/** The licences of this collection that are of type [S]. */
inline fun <reified S : LicenseInfo> LicenseCollection<*>.filterIsInstance(): LicenseCollection<S> = filterIsInstance(S::class.java)
