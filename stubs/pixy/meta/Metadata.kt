// Stand-in for pixy.meta's Metadata (the Pixymeta library is not served by a registry here): only
// insertXMP, which copies a JPEG and writes the XMP packet as an APP1 segment right after SOI.
package pixy.meta

import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import pixy.meta.jpeg.JpegXMP

object Metadata {
    private const val XMP_NAMESPACE = "http://ns.adobe.com/xap/1.0/\u0000"

    @JvmStatic
    fun insertXMP(input: InputStream, output: OutputStream, xmp: JpegXMP) {
        val jpeg = input.readBytes()
        if (jpeg.size < 2 || jpeg[0] != 0xFF.toByte() || jpeg[1] != 0xD8.toByte()) throw IOException("Not a JPEG image")
        val payload = XMP_NAMESPACE.toByteArray(Charsets.ISO_8859_1) + xmp.xmp.toByteArray(Charsets.UTF_8)
        if (payload.size + 2 > 0xFFFF) throw IOException("XMP packet too large for one segment")
        DataOutputStream(output).apply {
            write(jpeg, 0, 2)
            writeShort(0xFFE1)
            writeShort(payload.size + 2)
            write(payload)
            write(jpeg, 2, jpeg.size - 2)
            flush()
        }
    }
}
