package uts.sdk.modules.xwqMlkitScanCode

import androidx.camera.core.ImageProxy
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import kotlin.jvm.internal.Ref

internal open class ScanBoxDetection(open val image: Ref.ObjectRef<InputImage>, open val owner: MyMlkitScanActivity, open val imageProxy: ImageProxy, open val w: Ref.IntRef, open val h: Ref.IntRef): () -> Unit {

	override fun invoke() {
		this.detect();
	}

	@Suppress("USELESS_CAST")
	fun detect() {
		// The activity comes from the weak reference; if it is gone or destroyed, the frame is not
		// sent to the detector.
		val activity: MyMlkitScanActivity? = MyMlkitScanActivity.weakActivity?.get() as MyMlkitScanActivity?;
		if (activity != null) {
			if (!(activity as android.app.Activity).isDestroyed) {
				// With no detector, the task is null and no listener is attached.
				val task: Task<List<Barcode>>? = activity.detector?.process(this.image.element as InputImage);
				if (task != null) {
					task.addOnSuccessListener(this.owner.OnSuccessListenerClass(this.imageProxy, this.w.element, this.h.element, activity));
				}
				if (task != null) {
					task.addOnFailureListener(this.owner.OnFailureListenerClass());
				}
				if (task != null) {
					// The same task gets success, failure and complete listeners.
					task.addOnCompleteListener(this.owner.OnCompleteListenerClass(this.imageProxy));
				}
			}
		}
	}
}
