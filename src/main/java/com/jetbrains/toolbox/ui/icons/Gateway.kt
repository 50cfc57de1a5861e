package com.jetbrains.toolbox.ui.icons

/**
 * The icons of the remote-development pages; each one is an extension property on this object.
 */
object Gateway
