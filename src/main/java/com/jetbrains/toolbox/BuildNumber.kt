package com.jetbrains.toolbox

/** The build number under the name the older top-level callers import; one class, in platform.build.number. */
typealias BuildNumber = com.jetbrains.toolbox.platform.build.number.BuildNumber

/** The version a build number names, its first three parts: "3.4.2" for build "3.4.2.80952". */
val BuildNumber.versionNumber: String get() = semVersion()
