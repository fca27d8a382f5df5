/* Stand-in for the CameraX library, written for this module: frames come from a picture file. */
package androidx.camera.core

import android.graphics.Bitmap
import android.media.Image
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import java.util.concurrent.Executor

/**
 * Hands the camera's picture to the analyzer as frames, one at a time while bound and started: each
 * comes 100 ms (main looper) after binding, starting or the previous frame's close. Settings are ignored.
 */
class ImageAnalysis private constructor() : UseCase() {
	interface Analyzer {
		fun analyze(image: ImageProxy)
		val defaultTargetResolution: Size? get() = null
	}

	class Builder {
		fun setTargetResolution(resolution: Size) = this
		fun setBackpressureStrategy(strategy: Int) = this
		fun setOutputImageFormat(outputImageFormat: Int) = this
		fun build() = ImageAnalysis()
	}

	private val handler = Handler(Looper.getMainLooper())
	private var analyze: ((ImageProxy) -> Unit)? = null
	@Volatile private var open: ImageProxy? = null
	private val tick = Runnable {
		val camera = camera
		if (camera != null && camera.started && open == null) {
			val frame = ImageProxy(camera.picture) {
				if (open === it) {
					open = null
					refresh()
				}
			}
			open = frame
			analyze!!(frame)
		}
	}

	fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
		analyze = { executor.execute { analyzer.analyze(it) } }
		refresh()
	}

	override fun refresh() {
		if (camera == null) {
			open = null
		} else if (open == null && analyze != null) {
			handler.removeCallbacks(tick)
			handler.postDelayed(tick, 100)
		}
	}

	companion object {
		const val STRATEGY_KEEP_ONLY_LATEST = 0
		const val OUTPUT_IMAGE_FORMAT_YUV_420_888 = 1
	}
}

/** A frame showing [picture]; closing it calls [onClose]. */
class ImageProxy(private val picture: Bitmap, private val onClose: (ImageProxy) -> Unit) : AutoCloseable {
	val width: Int get() = picture.width
	val height: Int get() = picture.height
	val imageInfo = ImageInfo(0)
	val image: Image? = YuvFrameImage(picture, SystemClock.uptimeMillis() * 1_000_000)

	fun toBitmap(): Bitmap = picture.copy(Bitmap.Config.ARGB_8888, false)

	override fun close() {
		image?.close()
		onClose(this)
	}
}

class ImageInfo internal constructor(val rotationDegrees: Int)
