package com.jetbrains.toolbox.feed

import org.tukaani.xz.XZInputStream
import java.io.DataInputStream
import java.io.InputStream
import java.security.SignatureException

/**
 * Reads a signed feed (.feed.xz.signed): a 4-byte big-endian signature length, the signature,
 * then the xz-compressed feed JSON that the signature covers. A feed whose signature does not
 * check out is refused.
 */
class RawFeedV1Decoder(private val signatures: SignatureManager, private val parser: JsonFeedParser) {
    class Decoded(val result: FeedV1Json, val size: Int)

    fun decode(input: InputStream): Decoded {
        val data = DataInputStream(input)
        val signatureLength = data.readInt()
        if (signatureLength !in 1..4096) throw SignatureException("Malformed signed feed: signature length $signatureLength")
        val signature = ByteArray(signatureLength).also { data.readFully(it) }
        val payload = data.readBytes()
        if (!signatures.isValid(payload, signature)) throw SignatureException("Feed signature is not valid")
        return Decoded(XZInputStream(payload.inputStream()).use { parser.parse(it) }, payload.size)
    }
}
