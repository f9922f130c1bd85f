package com.calnevia.live.logging

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer

/**
 * Clock offset against an NTP server (SNTP), so that journal timestamps follow the server's time.
 */
object NtpHelper {
    private const val NTP_PORT = 123
    /**
     * Seconds from the NTP epoch to the Unix epoch.
     */
    private const val SECONDS_1900_TO_1970 = 2_208_988_800L

    /**
     * The NTP server asked, as host or host:port; with none set the offset is 0.
     */
    @Volatile
    var server: String? = null

    /**
     * Milliseconds to add to this device's clock to get the server's; 0 when no server is set or
     * it doesn't answer within the timeout.
     */
    fun obtainTimeOffset(): Long {
        val address = server ?: return 0L
        return runCatching {
            DatagramSocket().use { socket ->
                socket.soTimeout = 3000
                val request = ByteArray(48).apply { this[0] = 0x1B } // version 3, client mode
                val host = InetAddress.getByName(address.substringBefore(':'))
                // Without a colon the default port is used; "host:1234" gives 1234, and a
                // non-numeric port throws, giving 0.
                val port = address.substringAfter(':', "$NTP_PORT").toInt()
                val sentAt = System.currentTimeMillis()
                socket.send(DatagramPacket(request, request.size, host, port))
                val response = DatagramPacket(ByteArray(48), 48)
                // Blocks for at most the 3 s timeout; a timeout throws, and the offset is 0.
                socket.receive(response)
                val receivedAt = System.currentTimeMillis()
                // In an NTP reply, byte 32 holds the server's receive timestamp and byte 40 its
                // transmit timestamp.
                val serverReceived = ntpMillis(response.data, 32)
                // Offset below, for example: sent 1000, server got 1600, server sent 1610,
                // received 1050 gives (600 + 560) / 2 = 580 ms.
                val serverSent = ntpMillis(response.data, 40)
                ((serverReceived - sentAt) + (serverSent - receivedAt)) / 2
            }
        }.getOrDefault(0L)
    }

    /** An NTP timestamp (seconds since 1900 and a 32-bit fraction) in epoch milliseconds. */
    private fun ntpMillis(data: ByteArray, offset: Int): Long {
        val buffer = ByteBuffer.wrap(data, offset, 8)
        // Masked so that seconds with the top bit set stay positive instead of wrapping to a
        // negative Int.
        val seconds = buffer.int.toLong() and 0xFFFFFFFFL
        val fraction = buffer.int.toLong() and 0xFFFFFFFFL
        // The fraction is in units of 2^-32 s: 0x80000000 adds 500 ms.
        return (seconds - SECONDS_1900_TO_1970) * 1000 + fraction * 1000 / 0x100000000L
    }
}
