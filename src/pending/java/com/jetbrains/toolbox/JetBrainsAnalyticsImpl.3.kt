package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.Product
import com.jetbrains.toolbox.tools.provider.ProductLicense

/**
 * Maps the [Keychain.backend] identifier to the strongly typed [FusEnums.KeychainBackend] value.
 * Returns null when the backend is unknown.
 */
internal fun keychainBackend(keychain: Keychain): FusEnums.KeychainBackend? = when (keychain.backend) {
    "linux-kwallet" -> FusEnums.KeychainBackend.KWallet
    "linux-fallback" -> FusEnums.KeychainBackend.Fallback
    "linux-libsecret" -> FusEnums.KeychainBackend.LibSecret
    else -> null
}

/**
 * Resolves the product code for a [ProductLicense], falling back to
 * [Product.codeByDisplayName] when the license carries no code.
 */
internal val ProductLicense.codeString: String
    get() = code ?: Product.codeByDisplayName(displayName)

/**
 * Classifies a name by the Unicode scripts it contains. More than one script
 * yields [FusEnums.NameScript.MIXED]. Latin-1 and Latin Extended letters count
 * as Latin; Japanese kana and Hangul syllables count as CJK.
 */
internal fun detectNameScript(text: String): FusEnums.NameScript {
    // Blank or whitespace-only input is OTHER, not an empty MIXED or LATIN result.
    if (text.isBlank()) return FusEnums.NameScript.OTHER

    var hasLatin = false
    var hasCyrillic = false
    var hasCJK = false
    var hasArabic = false
    var hasHebrew = false

    // Iterates UTF-16 chars, so characters above U+FFFF set no flag. Digits, spaces and
    // punctuation set none either.
    for (c in text) {
        when {
            c.code in 0x0041..0x005A || c.code in 0x0061..0x007A -> hasLatin = true
            c.code in 0x00C0..0x00FF -> hasLatin = true
            c.code in 0x0100..0x017F -> hasLatin = true
            c.code in 0x0180..0x024F -> hasLatin = true
            c.code in 0x0400..0x04FF -> hasCyrillic = true
            c.code in 0x4E00..0x9FFF -> hasCJK = true
            c.code in 0x3040..0x30FF -> hasCJK = true
            c.code in 0xAC00..0xD7AF -> hasCJK = true
            c.code in 0x0600..0x06FF -> hasArabic = true
            c.code in 0x0590..0x05FF -> hasHebrew = true
        }
    }

    val count = listOf(hasLatin, hasCyrillic, hasCJK, hasArabic, hasHebrew).count { it }

    return when {
        // Checked first, so any two scripts win over the single-script branches: "Иван Smith"
        // gives MIXED.
        count > 1 -> FusEnums.NameScript.MIXED
        hasLatin -> FusEnums.NameScript.LATIN
        hasCyrillic -> FusEnums.NameScript.CYRILLIC
        hasCJK -> FusEnums.NameScript.CJK
        hasArabic -> FusEnums.NameScript.ARABIC
        hasHebrew -> FusEnums.NameScript.HEBREW
        else -> FusEnums.NameScript.OTHER
    }
}

/**
 * Returns true if [text] contains any rendered diacritic character.
 *
 * Diacritic forms live in:
 *   - U+0300 - U+036F (Combining Diacritical Marks block)
 *   - U+00C0 - U+00D6, U+00D8 - U+00F6, U+00F8 - U+00FF: precomposed Latin-1 letters
 *     (the multiplication and division signs are skipped)
 *   - U+0100 - U+024F: Latin Extended-A and -B, which are nearly all precomposed
 *     letters with accent marks
 *
 * Presence check only - tells us whether something was typed with accents, not which script.
 */
internal fun hasDiacritics(text: String): Boolean {
    for (c in text) {
        val code = c.code
        if (code in 0x0300..0x036F) return true
        if (code in 0x00C0..0x00D6 || code in 0x00D8..0x00F6 || code in 0x00F8..0x00FF) return true
        if (code in 0x0100..0x024F) return true
    }
    return false
}

/**
 * Returns true if [text] contains any emoji or decorative Unicode symbol.
 *
 * Emoji and symbols live in blocks that are separate from scripts like
 * Latin, Cyrillic, Han, Arabic, etc. So a presence check is enough.
 */
internal fun hasEmojiOrSymbols(text: String): Boolean {
    // Uses code points, not chars, so emoji above U+FFFF, stored as surrogate pairs, still match
    // the 0x1F... ranges.
    for (code in text.codePoints().toArray()) {
        if (code in 0x1F300..0x1F5FF) return true // Symbols & Pictographs (includes skin tone modifiers)
        if (code in 0x2600..0x26FF) return true // Miscellaneous Symbols
        if (code in 0x2700..0x27BF) return true // Dingbats (includes some commonly used emoji)
        if (code in 0x1F600..0x1F64F) return true // Emoticons
        if (code in 0x1F680..0x1F6FF) return true // Transport & Map Symbols
        if (code in 0x1F900..0x1F9FF) return true // Supplemental Symbols & Pictographs
        if (code in 0x2000..0x206F) return true // General Punctuation (em / en dash, smart quotes, etc.)
        if (code in 0x2100..0x214F) return true // Letterlike Symbols
    }
    return false
}

internal fun parseEmail(email: String?): Triple<String, String, Boolean> {
    // Invalid input yields ("", "", false) rather than null, so callers always get a Triple.
    if (email.isNullOrBlank()) return Triple("", "", false)

    val atIndex = email.indexOf('@')
    // A negative index means no '@', zero means an empty local part, and length - 1 means an empty
    // domain.
    if (atIndex <= 0 || atIndex >= email.length - 1) return Triple("", "", false)

    val localPart = email.substring(0, atIndex)
    val domain = email.substring(atIndex + 1)
    val hasPlusTag = localPart.contains('+')

    return Triple(localPart, domain, hasPlusTag)
}
