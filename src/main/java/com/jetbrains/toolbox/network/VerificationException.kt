/*
 * Raised when a downloaded package fails its size or checksum check.
 */
package com.jetbrains.toolbox.network

class VerificationException(message: String): Exception(message)
