package com.jetbrains.toolbox

/**
 * What kind of build this is: a developer snapshot, an early-access build, or a release.
 */
sealed interface BuildType {
    data object Snapshot : BuildType
    data object Eap : BuildType
    data object Release : BuildType
}

val Build.type: BuildType
    get() = when {
        isSNAPSHOT -> BuildType.Snapshot
        isEAP -> BuildType.Eap
        else -> BuildType.Release
    }
