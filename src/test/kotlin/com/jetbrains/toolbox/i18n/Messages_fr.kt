package com.jetbrains.toolbox.i18n

import java.util.ListResourceBundle

/** A French catalogue of one entry for the tests: the program's own catalogues are hidden-string files not built. */
class Messages_fr : ListResourceBundle() {
    override fun getContents(): Array<Array<Any>> = arrayOf(arrayOf("Settings", "Paramètres"))
}
