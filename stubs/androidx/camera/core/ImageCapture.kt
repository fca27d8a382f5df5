/* Stand-in for the CameraX library, written for this module: frames come from a picture file. */
package androidx.camera.core

import android.graphics.Bitmap
import java.io.File
import java.io.IOException
import java.util.concurrent.Executor

class ImageCapture private constructor() : UseCase() {
	class Builder {
		fun setCaptureMode(captureMode: Int) = this
		fun build() = ImageCapture()
	}

	class OutputFileOptions private constructor(internal val file: File) {
		class Builder(private val file: File) { fun build() = OutputFileOptions(file) }
	}

	class OutputFileResults

	interface OnImageSavedCallback {
		fun onImageSaved(outputFileResults: OutputFileResults)
		fun onError(exception: ImageCaptureException)
	}

	/** Writes the bound camera's picture to the file as a JPEG, then calls back on [executor]. */
	fun takePicture(outputFileOptions: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
		val file = outputFileOptions.file
		val picture = camera?.picture
		val error = if (picture == null) ImageCaptureException(ERROR_INVALID_CAMERA, "Not bound to a camera") else try {
			file.outputStream().use { picture.compress(Bitmap.CompressFormat.JPEG, 95, it) }
			null
		} catch (e: IOException) {
			ImageCaptureException(ERROR_FILE_IO, "Cannot save $file", e)
		}
		executor.execute { if (error == null) callback.onImageSaved(OutputFileResults()) else callback.onError(error) }
	}

	companion object {
		const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
		const val ERROR_FILE_IO = 1
		const val ERROR_INVALID_CAMERA = 4
	}
}

class ImageCaptureException(val imageCaptureError: Int, message: String, cause: Throwable? = null) : Exception(message, cause)
