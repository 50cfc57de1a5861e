package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.platform.build.number.BuildNumber

/** The end-user agreement: its text, whether the user accepted the current version, and which version they last accepted. */
interface EndUserAgreementManager {
    val euaText: String
    var accepted: Boolean
    var lastAccepted: BuildNumber
}
