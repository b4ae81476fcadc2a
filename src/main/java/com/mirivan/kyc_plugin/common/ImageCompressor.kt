/*
 * Decodes an image file into a bitmap and re-encodes it as JPEG at quality 30, returning the bytes
 * in memory.
 */
package com.mirivan.kyc_plugin.common

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream

object ImageCompressor {

    fun encodeToJpeg(imagePath: String): ByteArray {
        val bitmap = BitmapFactory.decodeFile(imagePath)
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 30, stream)
        return stream.toByteArray()

    }
}
