/*
 * A serializable major version whose identity and ordering rest only on its integer order, read
 * from the "order_value" field. The name plays no part in equals, hashCode or compareTo, so two
 * versions with different names but the same order are equal. toString puts a prefix from a
 * companion string table before the name. The companion builds that table once, when it is
 * initialised, by splitting encoded blocks into segments and XOR-decrypting each one.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class ApplicationMajorVersion(val name: String, @SerialName("order_value") val order: Int) : Comparable<ApplicationMajorVersion> {

	/**
	 * Only a positive order counts as valid, so zero or a negative order is invalid.
	 */
	val isValid: Boolean
		get() = order > 0

	/**
	 * The sign of the difference gives the order, so 3 against 5 gives -2 and sorts first.
	 */
	override fun compareTo(other: ApplicationMajorVersion) = order - other.order

	override fun equals(other: Any?): Boolean {
		if (other is ApplicationMajorVersion) return order == other.order
		return false
	}

	override fun hashCode(): Int {
		return order.hashCode()
	}

	override fun toString(): String = "${strings[3]}$name"

	companion object {
		private val strings: Array<String?> = decodeStrings(arrayOf("", ""), charArrayOf('\n', '\u0006'), intArrayOf(69, 72), 6)

		/**
		 * Has an empty name and the largest possible order.
		 */
		val MAX = ApplicationMajorVersion("", Int.MAX_VALUE)

		// Splits each encoded block into length-prefixed segments and decrypts them into one table
		private fun decodeStrings(data: Array<String>, firstLengths: CharArray, keys: IntArray, count: Int): Array<String?> {
			val result = arrayOfNulls<String>(count)
			var index = 0
			for (part in data.indices) {
				val encoded = data[part]
				var length = firstLengths[part].code
				var pos = 0
				while (true) {
					result[index++] = decrypt(keys[part], encoded.substring(pos, pos + length))
					pos += length
					if (pos >= encoded.length) break
					// After the first segment, each segment's length is the char just after the
					// previous segment, and that char is then skipped.
					length = encoded[pos].code
					pos++
				}
			}
			return result
		}

		private fun decrypt(key: Int, text: String): String {
			val chars = text.toCharArray()
			// A one-char segment gets an extra XOR before the loop.
			if (chars.size < 2) chars[0] = (chars[0].code xor 0x1c).toChar()
			for (i in chars.indices) {
				val mask = when (i % 7) {
					0 -> 104
					1 -> 111
					2 -> 39
					3 -> 71
					4 -> 84
					5 -> 29
					else -> 28
				}
				// Each char is XORed with key xor mask, so key 69 at i = 0 uses 69 xor 104 = 45.
				chars[i] = (chars[i].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
