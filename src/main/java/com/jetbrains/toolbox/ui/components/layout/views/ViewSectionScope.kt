/*
 * Declares a scope class with no members of its own that just implements HasSeparator.
 */
package com.jetbrains.toolbox.ui.components.layout.views

class ViewSectionScope : HasSeparator
