package com.jetbrains.toolbox.protocolhandler

import java.net.URI

/** Handles one kind of `jetbrains://` link. */
interface ProtocolHandler {
    /** Whether a link of this kind brings up the UI. */
    val impliesUiMode: Boolean
        get() = false

    suspend fun canHandle(uri: URI): Boolean

    suspend fun handle(uri: URI)
}
