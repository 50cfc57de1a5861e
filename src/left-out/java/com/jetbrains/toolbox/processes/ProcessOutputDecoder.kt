/*
 * Turns raw process output bytes into text and passes it to the callback in chunks that end at a
 * line break. decode takes a byte buffer in write mode and decodes it into the shared outputBuff.
 * It hands over everything up to the last CR or LF and keeps the tail for the next call. force
 * flushes whatever is pending. end decodes the last bytes, flushes the decoder and forces the
 * rest, so it belongs last.
 */
package com.jetbrains.toolbox.processes

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CharsetDecoder
import java.nio.charset.CodingErrorAction

class ProcessOutputDecoder(charset: Charset, private val outputBuff: CharBuffer, private val callback: (String) -> Unit) {
    /**
     * Malformed or unmappable input is replaced with nothing, so such bytes are dropped instead of
     * making decoding throw.
     */
    private val decoder: CharsetDecoder = charset.newDecoder().apply {
        onMalformedInput(CodingErrorAction.REPLACE)
        onUnmappableCharacter(CodingErrorAction.REPLACE)
        replaceWith("")
    }

    fun decode(buff: ByteBuffer) {
        buff.flipped {
            decoder.decode(buff, outputBuff, false)
        }

        // hand over everything up to the last line break, keep the rest for later
        outputBuff.flipped {
            val i = it.lastIndexOfAny(charArrayOf('\r', '\n'))
            if (i > 0) {
                callback(it.subSequence(0, i + 1).toString())
                it.position(i + 1)
            }
        }

        if (buff.remaining() < buff.capacity() * 2 / 3)
            force()

        // After compact, remaining() is free space. With a 16384-char buffer, force runs once more
        // than 5462 chars of an unfinished line are waiting.
        if (outputBuff.remaining() < outputBuff.capacity() * 2 / 3)
            force()
    }

    fun force() {
        outputBuff.flipped {
            val s = it.toString()
            if (s.isNotEmpty())
                callback(s)
        }
        outputBuff.clear()
    }

    fun end(buff: ByteBuffer) {
        buff.flipped {
            decoder.decode(it, outputBuff, true)
        }
        decoder.flush(outputBuff)
        force()
    }

    /**
     * Puts the buffer in read mode for action, then compact moves unread data to the front and
     * returns it to write mode, even if action throws.
     */
    private inline fun <R> ByteBuffer.flipped(action: (ByteBuffer) -> R): R {
        flip()
        return try {
            action(this)
        } finally {
            compact()
        }
    }

    private inline fun <R> CharBuffer.flipped(action: (CharBuffer) -> R): R {
        flip()
        return try {
            action(this)
        } finally {
            compact()
        }
    }
}
