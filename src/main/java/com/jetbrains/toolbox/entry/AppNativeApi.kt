/*
 * Entry-point callbacks for second-instance messages, URLs, the window and the post-init exit
 * decision.
 */
package com.jetbrains.toolbox.entry

import org.koin.core.Koin

interface AppNativeApi {

    val koin: Koin

    fun shouldExitAfterInit(): Boolean

    fun handleMessageFromSecondInstance(args: Array<String>): String

    fun handleUrl(url: String)

    fun openWindow()
}
