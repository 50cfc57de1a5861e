/*
 * Sends the string plus a trailing newline to consumeInput as one UTF-8 byte stream.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.app.daemon.openssh.SshProcess

internal fun SshProcess.println(str: String) {
  val inputStream = StringBuilder().apply {
    append(str)
    append('\n')
  }.toString().byteInputStream()
  consumeInput(inputStream)
}
