/*
 * A value holding a link's type, name and link text, where equality and hashing use all three
 * fields. toString joins the fields using separators from a companion string table. The companion
 * decrypts that table from encoded blocks when it is initialised, using the same length-prefixed
 * splitting and XOR scheme as the other data-model classes.
 */
package com.jetbrains.toolbox.datamodel

data class ApplicationManagerModelAdditionalLink(val type: String, val name: String, val link: String) {

	override fun toString(): String {
		// Uses table entries 2, 8 and 0, which lie inside the 9 slots the table allocates.
		return "${strings[2]}$type${strings[8]}$name${strings[0]}$link"
	}

	override fun hashCode(): Int {
		// Gives 31 * (31 * type + name) + link over the field hashes, so equal fields always give
		// equal hashes.
		var result = type.hashCode()
		result = 31 * result + name.hashCode()
		result = 31 * result + link.hashCode()
		return result
	}

	override fun equals(other: Any?): Boolean {
		// An identity match returns early without comparing fields.
		if (this === other) return true

		if (other !is ApplicationManagerModelAdditionalLink) return false

		if (type != other.type) return false
		if (name != other.name) return false
		if (link != other.link) return false

		return true
	}

	private companion object {
		/**
		 * The blocks, with keys 96 and 7, fill the 9 slots in order. Fewer segments leave trailing
		 * nulls, and more segments overrun the array.
		 */
		private val strings: Array<String?> = decodeStrings(arrayOf("", ""), charArrayOf('\u0007', '\u0004'), intArrayOf(96, 7), 9)

		// Splits each encoded block into length-prefixed segments and decrypts them into one table
		private fun decodeStrings(data: Array<String>, firstLengths: CharArray, keys: IntArray, count: Int): Array<String?> {
			val result = arrayOfNulls<String>(count)
			var index = 0
			for (part in data.indices) {
				val encoded = data[part]
				var length = firstLengths[part].code
				var pos = 0
				while (true) {
					// The write index carries across blocks, so the second block continues where
					// the first one stopped.
					result[index++] = decrypt(keys[part], encoded.substring(pos, pos + length))
					pos += length
					if (pos >= encoded.length) break
					length = encoded[pos].code
					pos++
				}
			}
			return result
		}

		private fun decrypt(key: Int, text: String): String {
			val chars = text.toCharArray()
			// A one-char segment gets an extra XOR before the loop.
			if (chars.size < 2) chars[0] = (chars[0].code xor 0x68).toChar()
			for (i in chars.indices) {
				val mask = when (i % 7) {
					0 -> 99
					1 -> 46
					2 -> 45
					3 -> 75
					4 -> 47
					5 -> 110
					else -> 104
				}
				// With key 7 at i = 1, the char is XORed with 7 xor 46 = 41.
				chars[i] = (chars[i].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
