/*
 * Pairs a form field id with a mutable enabled flag that defaults to true.
 */
package com.jetbrains.toolbox.ui.components.form

class HighlightedFormField(
    val id: FormFields,
    var enabled: Boolean = true,
)
