/*
 * Callable that finishes the success listener's host activity when invoked.
 */
package uts.sdk.modules.xwqMlkitScanCode

internal open class ActivityFinisher(open val listener: MyMlkitScanActivity.OnSuccessListenerClass): () -> Unit {

	override fun invoke() {
		this.finish();
	}

	fun finish() {
		this.listener.host.finish();
	}
}
