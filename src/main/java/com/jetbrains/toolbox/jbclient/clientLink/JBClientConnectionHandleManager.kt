package com.jetbrains.toolbox.jbclient.clientLink

/** Starts thin clients for remote IDEs and keeps their handles. */
interface JBClientConnectionHandleManager {
    /** Starts a client for [info]; the handle closes when the client ends. */
    suspend fun createConnectionHandle(info: JBClientCreationInfo): JBClientConnectionHandle

    /** Replaces the client of [handle] with one started for [info] (the backend's join link changed). */
    suspend fun restartConnectionHandle(handle: JBClientConnectionHandle, info: JBClientCreationInfo)

    /** The open handle whose join link carries the "fp" fingerprint, or null. */
    fun findConnectionByFingerprint(fingerprint: String?): JBClientConnectionHandle?
}
