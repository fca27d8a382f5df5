/*
 * Callable that cancels the activity's current toast and closes the success listener's image
 * proxy, if either is present.
 */
package uts.sdk.modules.xwqMlkitScanCode

internal open class ToastAndImageCloser(open val activity: MyMlkitScanActivity, open val listener: MyMlkitScanActivity.OnSuccessListenerClass): () -> Unit {

	override fun invoke() {
		this.close();
	}

	fun close() {
		this.activity.toastIns?.cancel();
		this.listener.imageProxy?.close();
	}
}
