/*
 * Declares how native code and the JVM exchange byte-array messages, and how resources are fetched
 * by URL.
 */
package com.jetbrains.toolbox.entry

interface ToolboxPump {
  fun onMessageFromNative(msg: ByteArray)
  fun waitForMessageFromJVM(): ByteArray?
  fun getResource(url: String): ByteArray
  fun shouldExitAfterInit(): Boolean
}
