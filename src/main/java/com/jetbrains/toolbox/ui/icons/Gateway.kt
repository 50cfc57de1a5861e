package com.jetbrains.toolbox.ui.icons

/** The gateway icon holder under the name the remote-development pages import; one object, in icons. */
typealias Gateway = icons.Gateway
