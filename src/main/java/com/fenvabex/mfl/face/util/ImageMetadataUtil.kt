package com.fenvabex.mfl.face.util

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import java.io.File

/**
 * Writes the face images that SDK.generateXMPData reads back from the "faceDir" directory, and
 * builds the metadata block appended after each image.
 */
class ImageMetadataUtil private constructor() {

    /** Saves the image as <name>.jpg in the "faceDir" directory. */
    fun saveImage(image: Bitmap, name: String, context: Context): File {
        val file = File(ContextWrapper(context).getDir("faceDir", Context.MODE_PRIVATE), "$name.jpg")
        file.outputStream().use { image.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        return file
    }

    companion object {
        private val instance = ImageMetadataUtil()

        @JvmStatic
        fun getInstance() = instance

        /** An XMP packet carrying the secret key's code, appended after the image's own bytes. */
        @JvmStatic
        fun generatePhotoManagerXMP(code: Long): ByteArray =
            ("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><PhotoManager><KeyCode>$code</KeyCode></PhotoManager></x:xmpmeta>").toByteArray()
    }
}
