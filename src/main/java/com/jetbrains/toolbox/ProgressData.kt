/*
 * Holds an immutable snapshot of one progress action: step counts, an estimate, a type, two flags,
 * an error text and nested sub-progress entries, making the structure recursive. equals, hashCode
 * and toString are written by hand. equals and hashCode cover all ten properties, so two snapshots
 * are equal only if every field, including the whole subprogress list, matches. toString places
 * each value after a label from a 20-entry table that the companion decodes once.
 */
package com.jetbrains.toolbox

data class ProgressData(
    val actionId: String,
    val name: String,
    val currentStep: Long,
    val totalSteps: Long,
    val estimated: Long,
    val progressType: com.jetbrains.toolbox.common.Progress.ProgressType,
    val inferiorProgressActive: Boolean,
    val cancelable: Boolean,
    val error: String,
    val subprogress: List<ProgressData>
) {

  override fun toString(): String {
    // Labels are picked out of index order (6, 2, 0, 9, …), so each table index is tied to one
    // field. Reordering the table changes the output. Nested entries print through the list's own
    // toString.
    return lookupStrings[6] + actionId + lookupStrings[2] + name + lookupStrings[0] + currentStep + lookupStrings[9] + totalSteps + lookupStrings[19] + estimated + lookupStrings[5] + progressType + lookupStrings[18] + inferiorProgressActive + lookupStrings[10] + cancelable + lookupStrings[17] + error + lookupStrings[13] + subprogress + "";
  }

  override fun hashCode(): Int {
    // Uses the 31-multiplier fold in declaration order. Booleans add 1 or 0; e.g.
    // inferiorProgressActive true and cancelable false add 1 then 0.
    var result = actionId.hashCode()
    result = result * 31 + name.hashCode()
    result = result * 31 + currentStep.hashCode()
    result = result * 31 + totalSteps.hashCode()
    result = result * 31 + estimated.hashCode()
    result = result * 31 + progressType.hashCode()
    result = result * 31 + if (inferiorProgressActive) {
      1
    } else {
      0
    }
    result = result * 31 + if (cancelable) {
      1
    } else {
      0
    }
    result = result * 31 + error.hashCode()
    // The list hash recurses into each nested ProgressData, so cost grows with tree size.
    result = result * 31 + subprogress.hashCode()
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ProgressData) return false
    // Compares the same fields that hashCode uses, so equal objects always hash alike.
    return actionId == other.actionId && name == other.name && (currentStep == other.currentStep) && (totalSteps == other.totalSteps) && (estimated == other.estimated) && (progressType == other.progressType) && (inferiorProgressActive == other.inferiorProgressActive) && (cancelable == other.cancelable) && error == other.error && subprogress == other.subprogress
  }

  companion object {
    private val lookupStrings: Array<String> = buildLookupStrings()

    // Each source holds chunks; the character after a chunk gives the length of the next one.
    private fun buildLookupStrings(): Array<String> {
      // Twenty slots, filled from the first source with key 67 and chunk length 14, then the
      // second with key 13 and length 25.
      val result = arrayOfNulls<String>(20)
      var resultIndex = 0
      var source = ""
      var sourceLength = "".length
      var chunkLength = 14
      var position = -1
      var key = 67
      var secondSource = false
      while (true) {
        position++
        val chunk = source.substring(position, position + chunkLength)
        result[resultIndex++] = decodeString(key, decodeChars(chunk))
        position += chunkLength
        if (position < sourceLength) {
          chunkLength = source[position].code
          continue
        }
        if (secondSource) {
          break
        }
        source = ""
        sourceLength = "".length
        chunkLength = 25
        position = -1
        key = 13
        secondSource = true
      }
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }

    private fun decodeChars(chars: String): CharArray {
      val result = chars.toCharArray()
      // Only one-character chunks are xored with 8 here.
      if (result.size < 2) {
        result[0] = (result[0].code xor 8).toChar()
      }
      return result
    }

    private fun decodeString(key: Int, chars: CharArray): String {
      val result = chars
      var i = 0
      val n = result.size
      while (n > i) {
        val c = result[i]
        result[i] = (c.code xor (key xor when (i % 7) {
          0 -> 99
          1 -> 117
          2 -> 76
          3 -> 18
          4 -> 77
          5 -> 28
          else -> 8
        })).toChar()
        i++
      }
      return String(result).intern()
    }
  }
}
