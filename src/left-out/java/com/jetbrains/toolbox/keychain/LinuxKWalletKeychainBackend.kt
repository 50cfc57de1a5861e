/*
 * Reads and stores account passwords in the desktop wallet over the D-Bus session bus,
 * implementing KeychainBackend. Every password call reaches the remote wallet through the kwallet
 * getter, which tries one interface/path pair and falls back to a second. getPassword and
 * setPassword open the network wallet for the given service, then read or write the entry keyed by
 * service folder and account. The service names, paths and log text come from a string table built
 * once when the companion is initialized.
 */
package com.jetbrains.toolbox.keychain

import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.tinylog.kotlin.Logger

class LinuxKWalletKeychainBackend : KeychainBackend {
  /**
   * Availability means the wallet getter succeeded, including its probe call; any throwable from
   * either attempt yields false.
   */
  override fun isAvailable(): Boolean {
    try {
      kwallet
    } catch (th: Throwable) {
      return false
    }
    return true
  }

  override fun getPassword(
    service: String,
    account: String,
  ): String? {
    // The getter runs on each reference, so the open, the networkWallet lookup and the read below
    // may each resolve the wallet separately; only the returned handle links them.
    val walletHandle = kwallet.open(kwallet.networkWallet(), 0, service)
    return kwallet.readPassword(walletHandle, service, account, service)
  }

  override fun setPassword(
    service: String,
    account: String,
    password: String,
  ) {
    val walletHandle = kwallet.open(kwallet.networkWallet(), 0, service)
    kwallet.writePassword(walletHandle, service, account, password, service)
  }

  // tries the first D-Bus service and falls back to the second one if it cannot be reached
  private val kwallet: KWallet
    get() {
      try {
        // getDBusWallet makes a remote probe call, so an unreachable first service throws here and
        // control falls through to the second pair.
        return getDBusWallet(decodedStrings[0], decodedStrings[13])
      } catch (ignored: Throwable) {
      }

      return getDBusWallet(decodedStrings[9], decodedStrings[11])
    }

  private fun getDBusWallet(
    dBusInterface: String,
    dBusPath: String,
  ): KWallet {
    val wallet =
      DBusConnectionBuilder.forSessionBus().build()
        .getRemoteObject(dBusInterface, dBusPath, KWallet::class.java) as KWallet
    // do a network wallet invocation to ensure that we have a connection
    wallet.networkWallet()
    Logger.info(decodedStrings[1] + dBusInterface)
    return wallet
  }

  companion object {
    /**
     * Indices into this table follow the order in which decodeStrings appends segments, so
     * reordering the blobs shifts every constant.
     */
    private val decodedStrings: Array<String> = decodeStrings()

    @JvmField
    val KWALLET_PATH: String = decodedStrings[10]

    @JvmField
    val KWALLET5_PATH: String = decodedStrings[2]

    @JvmField
    val KWALLET_INTERFACE: String = decodedStrings[8]

    @JvmField
    val KWALLET5_INTERFACE: String = decodedStrings[4]

    // Builds the string table from two encoded blobs, each decoded with its own key
    private fun decodeStrings(): Array<String> {
      val stringPool = ArrayList<String>()
      decodeBlob(stringPool, "", '\u0010', 6)
      decodeBlob(stringPool, "", '\u0011', 32)
      return stringPool.toTypedArray<String>()
    }

    // Each blob is a sequence of segments; every segment after the first is preceded by a char holding its length
    private fun decodeBlob(
      stringPool: ArrayList<String>,
      encoded: String,
      firstLength: Char,
      xorFlag: Int,
    ) {
      val length = encoded.length
      // The first segment's length is passed in; each later length is read from the char at idx,
      // which the next loop step skips past.
      var segmentLength = firstLength.code
      var idx = -1
      while (true) {
        idx++
        val segment = encoded.substring(idx, idx + segmentLength)
        stringPool.add(decryptString(xorFlag, toXorChars(segment)))
        idx += segmentLength
        if (idx >= length) {
          break
        }
        segmentLength = encoded[idx].code
      }
    }

    private fun toXorChars(input: String): CharArray {
      val charArray = input.toCharArray()
      // Only one-char segments get this extra xor before decryptString.
      if (charArray.size < 2) {
        charArray[0] = (charArray[0].code xor 0x27).toChar()
      }
      return charArray
    }

    private fun decryptString(
      xorFlag: Int,
      xorChars: CharArray,
    ): String {
      var i = 0
      while (xorChars.size > i) {
        // The key for each position is xorFlag xor a constant chosen by i % 7, so index 9 uses the
        // same constant as index 2.
        xorChars[i] = (xorChars[i].code xor (xorFlag xor (if (i % 7 == 0) 102
        else if (i % 7 == 1) 60 else if (i % 7 == 2) 21
        else if (i % 7 == 3) 15 else if (i % 7 == 4) 118
        else if (i % 7 == 5) 41
        else 39))).toChar()
        ++i
      }
      // Interning makes equal decoded strings share one instance.
      return String(xorChars).intern()
    }
  }
}
