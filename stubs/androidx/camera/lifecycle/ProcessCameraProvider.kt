/* Stand-in for the CameraX library, written for this module: frames come from a picture file. */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/** One per process; use it on the main thread. */
class ProcessCameraProvider private constructor() {
	private var camera: Camera? = null

	/** Unbinds what was bound before, then binds the use cases (skipping nulls) to a new camera. */
	fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase?): Camera {
		unbindAll()
		return Camera(lifecycleOwner, cameraSelector.lensFacing, useCases.filterNotNull()).also { camera = it }
	}

	fun unbindAll() {
		camera?.unbind()
		camera = null
	}

	companion object {
		private val instance = ProcessCameraProvider()
		@JvmStatic fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
	}
}
