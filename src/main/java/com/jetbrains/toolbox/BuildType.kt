package com.jetbrains.toolbox

/** What kind of build this is, as error reports and notifications tell it. */
sealed class BuildType {
    data object Release : BuildType()
    data object Eap : BuildType()
    data object Snapshot : BuildType()
}

val Build.type: BuildType
    get() = when {
        isSNAPSHOT -> BuildType.Snapshot
        isEAP -> BuildType.Eap
        else -> BuildType.Release
    }

/** The first part of the build number: "3" for 3.4.2. */
val Build.majorVersion: String get() = buildNumber.components.first()

/** The second part of the build number: "4" for 3.4.2. */
val Build.minorVersion: String get() = buildNumber.components.getOrElse(1) { "0" }
