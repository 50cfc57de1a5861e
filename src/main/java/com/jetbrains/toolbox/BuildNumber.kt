package com.jetbrains.toolbox

/** The build number under the name the older top-level callers import; one class, in platform.build.number. */
typealias BuildNumber = com.jetbrains.toolbox.platform.build.number.BuildNumber
