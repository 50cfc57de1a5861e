/*
 * A Slot that keeps no handlers: invoke ignores the handler and returns a Subscription for this
 * slot with id 0, and remove does nothing. The companion decodes one message when the class loads.
 */
package com.jetbrains.toolbox

class EmptySlot<T> : Slot<T> {
  override fun invoke(handler: suspend (t: T) -> Unit): Subscription<T> {
    return Subscription(this, 0)
  }

  override fun remove(subscription: Int) {}
  companion object {
    private val nullCheckMessage: String = decodeString(51, decodeChars(""))
    private fun decodeChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // Only one-character input gets this extra xor with 121 before the per-position mask.
        chars[0] = (chars[0].code xor 121).toChar()
      }
      return chars
    }

    // The key stays the same for every character; only the rotating mask changes.
    private fun decodeString(key: Int, chars: CharArray): String {
      var i = 0
      val length = chars.size
      while (length > i) {
        val c = chars[i]
        // Mask index cycles with i mod 7, so position 7 reuses the mask for 0.
        chars[i] = (c.code xor (key xor when (i % 7) {
          0 -> 87
          1 -> 121
          2 -> 82
          3 -> 37
          4 -> 14
          5 -> 33
          else -> 121
        })).toChar()
        i++
      }
      return String(chars).intern()
    }
  }
}
