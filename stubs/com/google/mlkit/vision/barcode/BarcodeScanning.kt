// Replacement of the ML Kit barcode scanning library, written for this module: decodes with ZXing.
package com.google.mlkit.vision.barcode

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.*
import com.google.zxing.BarcodeFormat.*
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import com.google.zxing.multi.MultipleBarcodeReader
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import java.io.Closeable

object BarcodeScanning {
	@JvmStatic
	fun getClient(options: BarcodeScannerOptions) = BarcodeScanner(options)
}

class BarcodeScanner internal constructor(private val options: BarcodeScannerOptions) : Closeable {
	@Volatile private var closed = false

	/** Decodes at once; succeeds with every code found (maybe none), fails once closed. */
	fun process(image: InputImage): Task<List<Barcode>> {
		if (closed) return Tasks.forException(IllegalStateException("BarcodeScanner is closed"))
		return try {
			val codes = decode(image.source, options.formats).map {
				val i = FORMATS.indexOf(it.barcodeFormat)
				Barcode.from(it, if (i < 0) Barcode.FORMAT_UNKNOWN else 1 shl i, box(it, image.width, image.height))
			}
			options.zoom?.let { zoom ->
				// A code narrower than a quarter of the frame: zoom so that it would fill that quarter.
				val widest = codes.maxOfOrNull { it.getBoundingBox()?.width() ?: 0 } ?: 0
				if (widest in 1 until image.width / 4) zoom.callback.setZoom(minOf(zoom.maxRatio, image.width / 4f / widest))
			}
			Tasks.forResult(codes)
		} catch (e: Exception) {
			Tasks.forException(e)
		}
	}

	override fun close() {
		closed = true
	}
}

/** The ZXing format of each ML Kit format: index i is Barcode.FORMAT_* value 1 shl i. */
private val FORMATS = listOf(CODE_128, CODE_39, CODE_93, CODABAR, DATA_MATRIX, EAN_13, EAN_8, ITF, QR_CODE, UPC_A, UPC_E, PDF_417, AZTEC)

/** Every code of the [formats] (0: all) in [source], once per format and text, as ZXing itself does. */
internal fun decode(source: LuminanceSource, formats: Int): List<Result> {
	val wanted = FORMATS.filterIndexed { i, _ -> formats == 0 || formats and (1 shl i) != 0 }
	val hints = mapOf(DecodeHintType.TRY_HARDER to true, DecodeHintType.POSSIBLE_FORMATS to wanted)
	val bitmap = BinaryBitmap(HybridBinarizer(source))
	val found = LinkedHashMap<String, Result>()
	fun read(reader: MultipleBarcodeReader) = try {
		reader.decodeMultiple(bitmap, hints).forEach { found.putIfAbsent("${it.barcodeFormat} ${it.text}", it) }
	} catch (_: ReaderException) {
	}
	if (QR_CODE in wanted) read(QRCodeMultiReader())
	read(GenericMultipleBarcodeReader(MultiFormatReader()))
	return found.values.toList()
}

/** The box around the result points, within the [w]×[h] image. */
internal fun box(r: Result, w: Int, h: Int): Rect? {
	val pts = r.resultPoints.orEmpty().filterNotNull().toMutableList()
	if (pts.isEmpty()) return null
	var pad = 0f
	if (r.barcodeFormat == QR_CODE && pts.size >= 3) {
		// Points 0..2 are finder-pattern centres (corner, top-left, corner), 3.5 modules inside the code:
		// add the fourth corner and widen by a quarter of their distance (3.5 modules for the smallest code).
		val (a, b, c) = pts
		pts += ResultPoint(a.x + c.x - b.x, a.y + c.y - b.y)
		pad = ResultPoint.distance(a, b) / 4
	}
	val x0 = pts.minOf { it.x } - pad
	val x1 = pts.maxOf { it.x } + pad
	val y0 = pts.minOf { it.y }
	val y1 = pts.maxOf { it.y }
	// 1-D readers give points on a single row: make the box at least a quarter as high as wide.
	val yPad = maxOf(pad, (x1 - x0) / 8 - (y1 - y0) / 2)
	return Rect(maxOf(0, x0.toInt()), maxOf(0, (y0 - yPad).toInt()), minOf(w, x1.toInt() + 1), minOf(h, (y1 + yPad).toInt() + 1))
}

