/*
 * Callable that runs the live activity's barcode detector on one frame. It attaches success,
 * failure and completion listeners built from owner, passing the image proxy and the w and h
 * values, so that the results and the proxy are handled once detection ends.
 */
package uts.sdk.modules.xwqMlkitScanCode

import androidx.camera.core.ImageProxy
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

internal open class ScanBoxDetection(open val image: InputImage, open val owner: MyMlkitScanActivity, open val imageProxy: ImageProxy, open val w: Int, open val h: Int): () -> Unit {

	override fun invoke() {
		this.detect();
	}

	fun detect() {
		// Detection is skipped when the weakly held activity has been collected or destroyed.
		val activity: MyMlkitScanActivity? = MyMlkitScanActivity.weakActivity?.get();
		if (activity != null) {
			if (!activity.isDestroyed) {
				// No listeners are attached when there is no detector.
				val task: Task<List<Barcode>>? = activity.detector?.process(this.image);
				if (task != null) {
					task.addOnSuccessListener(this.owner.OnSuccessListenerClass(this.imageProxy, this.w, this.h, activity));
				}
				if (task != null) {
					task.addOnFailureListener(this.owner.OnFailureListenerClass());
				}
				if (task != null) {
					task.addOnCompleteListener(this.owner.OnCompleteListenerClass(this.imageProxy));
				}
			}
		}
	}
}
