// Replacement of the ML Kit barcode scanning library, written for this module: decodes with ZXing.
package com.google.mlkit.vision.barcode

/** [formats] is an OR of Barcode.FORMAT_* values; 0 (FORMAT_ALL_FORMATS) means all. */
class BarcodeScannerOptions private constructor(internal val formats: Int, internal val zoom: ZoomSuggestionOptions?) {
	class Builder {
		private var formats = 0
		private var zoom: ZoomSuggestionOptions? = null

		fun setBarcodeFormats(format: Int, vararg more: Int) = apply { formats = more.fold(format, Int::or) }
		fun setZoomSuggestionOptions(options: ZoomSuggestionOptions) = apply { zoom = options }
		fun build() = BarcodeScannerOptions(formats, zoom)
	}
}

/** Asks [callback] for a zoom (at most [maxRatio]) when a code found is small in the frame. */
class ZoomSuggestionOptions private constructor(internal val callback: ZoomCallback, internal val maxRatio: Float) {
	fun interface ZoomCallback {
		/** Returns whether the zoom was applied. */
		fun setZoom(zoomRatio: Float): Boolean
	}

	/** With no maximum set, the ratio is not capped. */
	class Builder(private val callback: ZoomCallback) {
		private var maxRatio = Float.MAX_VALUE

		fun setMaxSupportedZoomRatio(ratio: Float) = apply { maxRatio = ratio }
		fun build() = ZoomSuggestionOptions(callback, maxRatio)
	}
}
