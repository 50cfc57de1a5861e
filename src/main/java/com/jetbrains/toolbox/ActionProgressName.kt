package com.jetbrains.toolbox

/** The progress model under the name the top-level callers use without an import; one class, in common. */
typealias ActionProgress = com.jetbrains.toolbox.common.ActionProgress
