/*
 * Sorts a line of text from ssh into one of three prompt kinds: a password prompt, a host-key
 * fingerprint confirmation or a key passphrase prompt. `parse` tries each matcher in a fixed order
 * and returns the first result that is not null. Each matcher returns null when the text does not
 * fit its pattern.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.SshPrompt

internal object SshPromptParser {
  private val PASSWORD_REGEX = """([a-zA-Z0-9\-_@.()]*)('s)?\s*[pP]assword:""".toRegex()
  private val FINGERPRINT_MATCH_REGEX = "Are you sure you want to continue connecting"
  private val FINGERPRINT_HOST_REGEX = """The authenticity of host '(.+)' can't be established.""".toRegex()
  private val FINGERPRINT_REGEX = """fingerprint\sis\s(.+)\.""".toRegex()
  private val PASSPHRASE_REGEX = """passphrase""".toRegex()
  private val PASSPHRASE_REGEX_2 = """Enter passphrase for key '(.+)'""".toRegex()

  private fun parseAsPassword(prompt: String): SshPrompt.Password? {
    // Group 1 is the run of user/host characters before an optional "'s" and "password:", so
    // "alice@box's password:" yields "alice@box". A bare "Password:" still matches, with an empty
    // string.
    val userHost = PASSWORD_REGEX.find(prompt)?.groupValues?.getOrNull(1) ?: return null
    return SshPrompt.Password(prompt, userHost)
  }

  private fun parseAsFingerprint(prompt: String): SshPrompt.Fingerprint? {
    val fingerprintResult = FINGERPRINT_REGEX.find(prompt)
    val hostResult = FINGERPRINT_HOST_REGEX.find(prompt)
    // The "continue connecting" question is required, plus at least one of the host or fingerprint
    // lines; whichever of those two is absent becomes null.
    return if (prompt.contains(FINGERPRINT_MATCH_REGEX) && (fingerprintResult != null || hostResult != null)) {
      SshPrompt.Fingerprint(prompt, hostResult?.groupValues?.getOrNull(1), fingerprintResult?.groupValues?.getOrNull(1))
    } else {
      null
    }
  }

  private fun parseAsPassphrase(prompt: String): SshPrompt.Passphrase? {
    // The key-specific form is tried first so that the key path is captured. Any other text
    // containing lowercase "passphrase" gives a null path.
    return PASSPHRASE_REGEX_2.find(prompt)?.let { SshPrompt.Passphrase(prompt, it.groupValues[1]) }
           ?: run {
             if (PASSPHRASE_REGEX.containsMatchIn(prompt)) {
               SshPrompt.Passphrase(prompt, null)
             }
             else {
               null
             }
           }
  }

  fun parse(prompt: String): SshPrompt {
    // Because of this order, password wins over passphrase when both fit. `firstNotNullOf` throws
    // NoSuchElementException if no matcher accepts the prompt.
    return listOf(::parseAsPassword, ::parseAsFingerprint, ::parseAsPassphrase)
      .firstNotNullOf {
        it(prompt)
      }
  }
}
