package com.jetbrains.toolbox

import com.jetbrains.toolbox.platform.build.number.BuildNumber

/** The version the user sees: the first three parts of the build number, such as "3.4.2". */
fun BuildNumber.getVersionNumber(): String = semVersion()

fun Build.getVersionNumber(): String = buildNumber.getVersionNumber()
