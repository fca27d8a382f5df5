package uts.sdk.modules.xwqMlkitScanCode

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue

import androidx.core.content.ContextCompat

import io.dcloud.uni_modules.xwq_mlkit_scan_code.R

/**
 * The scan box: a frame scanBoxHeight dp high and 80% of the view wide, centred, with
 * scanBoxTitle above it. Only this area of each frame is decoded. Results are reported through
 * ScanOverlay's getBarcodesInfo; the markers and the scan line of ScanOverlay are not drawn here.
 */
open class BoxView(context: Context, attrs: AttributeSet?) : ScanOverlay(context, attrs) {
	private val boxPaint = Paint(Paint.ANTI_ALIAS_FLAG)
	private val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG)

	init {
		boxPaint.style = Paint.Style.STROKE
		boxPaint.strokeWidth = 6f
		boxPaint.color = ContextCompat.getColor(context, R.color.colorAccent)
		titlePaint.textAlign = Paint.Align.CENTER
	}

	open fun getScanPoint(): RectF {
		val boxHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (defaultParams.scanBoxHeight ?: 200).toFloat(), resources.displayMetrics)
		val boxWidth = width * 0.8f
		val left = (width - boxWidth) / 2
		val top = (height - boxHeight) / 2
		return RectF(left, top, left + boxWidth, top + boxHeight)
	}

	override fun onDraw(canvas: Canvas) {
		// The iOS-style layout holds a box too; it shows only in scan box mode.
		if (defaultParams.scanBox != true) {
			return
		}
		val rect = getScanPoint()
		canvas.drawRect(rect, boxPaint)
		titlePaint.color = Color.parseColor(defaultParams.scanBoxTitleColor ?: "#ffffffff")
		titlePaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, (defaultParams.scanBoxTitleSize ?: 16).toFloat(), resources.displayMetrics)
		canvas.drawText(defaultParams.scanBoxTitle ?: "", width / 2f, rect.top - titlePaint.textSize, titlePaint)
	}
}
