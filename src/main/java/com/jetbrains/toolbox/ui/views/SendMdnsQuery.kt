/*
 * Builds a fixed 31-byte DNS query with one question and sends it once over UDP to the standard
 * mDNS multicast group and port, then reports the outcome through a Compose state string. No reply
 * is read.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

// Function to send mDNS query
private fun sendMdnsQuery(status: MutableState<String>) {
    try {
        // An unbound DatagramSocket takes an ephemeral local port, and use closes it whether send
        // succeeds or throws.
        DatagramSocket().use { socket ->
        val mDNSMessage = ByteArray(31)
        mDNSMessage[0] = 0x00; mDNSMessage[1] = 0x00 // Transaction ID
        mDNSMessage[2] = 0x00; mDNSMessage[3] = 0x00 // Flags
        mDNSMessage[4] = 0x00; mDNSMessage[5] = 0x01 // Questions = 1
        mDNSMessage[6] = 0x00; mDNSMessage[7] = 0x00 // Answers RRs
        mDNSMessage[8] = 0x00; mDNSMessage[9] = 0x00 // Authority RRs
        mDNSMessage[10] = 0x00; mDNSMessage[11] = 0x00 // Additional RRs
        mDNSMessage[12] = 0x07; mDNSMessage[13] = 0x65; mDNSMessage[14] = 0x78; mDNSMessage[15] = 0x61; mDNSMessage[16] = 0x6D; mDNSMessage[17] = 0x70; mDNSMessage[18] = 0x6C; mDNSMessage[19] = 0x65 // Name: "example"
        mDNSMessage[20] = 0x05; mDNSMessage[21] = 0x6C; mDNSMessage[22] = 0x6F; mDNSMessage[23] = 0x63; mDNSMessage[24] = 0x61; mDNSMessage[25] = 0x6C // Name: "local"
        mDNSMessage[26] = 0x00 // Name terminator
        mDNSMessage[27] = 0x00; mDNSMessage[28] = 0x01 // Type: A record
        mDNSMessage[29] = 0x00; mDNSMessage[30] = 0x01 // Class: IN

        val multicastAddress = InetAddress.getByName("224.0.0.251")
        val packet = DatagramPacket(mDNSMessage, mDNSMessage.size, multicastAddress, 5353)
        socket.send(packet)

        status.value = "mDNS multicast query sent!"
        }
    } catch (e: Exception) {
        // Some exceptions carry no message, so toString is the fallback and the status never ends
        // up null.
        status.value = e.message ?: e.toString()
    }
}
