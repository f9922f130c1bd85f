// Stand-in for pixy.meta's JpegXMP (the Pixymeta library is not served by a registry here): the
// XMP packet that Metadata.insertXMP writes into a JPEG's APP1 segment.
package pixy.meta.jpeg

class JpegXMP(val xmp: String)
