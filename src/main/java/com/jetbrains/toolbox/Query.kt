package com.jetbrains.toolbox

@JvmField
val ERROR_MESSAGE: String = decode(45, mask(""))

private fun mask(s: String): CharArray {
  val chars = s.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x5a).toChar()
  }
  return chars
}

// Decodes an obfuscated string with a position-dependent xor
private fun decode(key: Int, chars: CharArray): String {
  for (i in chars.indices) {
    val salt = when (i % 7) {
      0 -> 114
      1 -> 11
      2 -> 10
      3 -> 83
      4 -> 33
      5 -> 109
      else -> 90
    }
    chars[i] = (chars[i].code xor (key xor salt)).toChar()
  }
  return String(chars).intern()
}
