// Replacement of the ML Kit barcode scanning library, written for this module: decodes with ZXing.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.media.Image
import com.google.zxing.LuminanceSource
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource

/** A picture to scan, kept as ZXing luminance. The rotation is only recorded: boxes are in the picture's own coordinates. */
class InputImage private constructor(internal val source: LuminanceSource, val rotationDegrees: Int) {
	val width: Int get() = source.width
	val height: Int get() = source.height

	companion object {
		@JvmStatic
		fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
			val w = bitmap.width
			val h = bitmap.height
			val pixels = IntArray(w * h)
			bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
			return InputImage(RGBLuminanceSource(w, h, pixels), rotationDegrees)
		}

		/** [image] is YUV_420_888: plane 0 is the luminance. */
		@JvmStatic
		fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
			val w = image.width
			val h = image.height
			val plane = image.planes[0]
			val buf = plane.buffer
			val y = ByteArray(w * h)
			for (row in 0 until h) for (col in 0 until w) y[row * w + col] = buf.get(row * plane.rowStride + col * plane.pixelStride)
			return InputImage(PlanarYUVLuminanceSource(y, w, h, 0, 0, w, h, false), rotationDegrees)
		}
	}
}
