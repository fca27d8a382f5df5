/* Stand-in for the CameraX library, written for this module: frames come from a picture file. */
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.lifecycle.Lifecycle.Event
import androidx.lifecycle.Lifecycle.State
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Bound to [owner] until unbound or destroyed; its picture is the file named by -Dcamera.picture, or grey. */
class Camera internal constructor(private val owner: LifecycleOwner, lensFacing: Int, private val useCases: List<UseCase>) {
	val cameraInfo = CameraInfo(lensFacing)
	val cameraControl = CameraControl(cameraInfo)
	internal val picture: Bitmap = System.getProperty("camera.picture")?.let {
		BitmapFactory.decodeFile(it, BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 })
			?: throw IllegalArgumentException("camera.picture: cannot decode $it")
	} ?: Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
	internal val started get() = owner.lifecycle.currentState.isAtLeast(State.STARTED)
	private val observer = LifecycleEventObserver { _, event ->
		if (event == Event.ON_START) useCases.forEach { it.refresh() }
		if (event == Event.ON_DESTROY) unbind()
	}

	init {
		useCases.forEach { it.camera = this }
		owner.lifecycle.addObserver(observer)
	}

	internal fun unbind() {
		owner.lifecycle.removeObserver(observer)
		useCases.forEach { it.camera = null }
	}
}

abstract class UseCase internal constructor() {
	@Volatile internal var camera: Camera? = null
		set(value) {
			field = value
			refresh()
		}

	/** Called when bound or unbound, and when the camera's owner starts. */
	internal open fun refresh() {}
}

/** Hands the bound camera's picture to the surface provider. */
class Preview private constructor() : UseCase() {
	fun interface SurfaceProvider {
		fun onPicture(picture: Bitmap)
	}

	class Builder {
		fun setTargetAspectRatio(aspectRatio: Int) = this
		fun build() = Preview()
	}

	private var surfaceProvider: SurfaceProvider? = null

	fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {
		this.surfaceProvider = surfaceProvider
		refresh()
	}

	override fun refresh() {
		camera?.let { surfaceProvider?.onPicture(it.picture) }
	}
}

class CameraSelector private constructor(internal val lensFacing: Int) {
	class Builder {
		private var lensFacing = LENS_FACING_BACK
		fun requireLensFacing(lensFacing: Int) = apply { this.lensFacing = lensFacing }
		fun build() = CameraSelector(lensFacing)
	}

	companion object {
		const val LENS_FACING_FRONT = 0
		const val LENS_FACING_BACK = 1
		@JvmField val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
	}
}
