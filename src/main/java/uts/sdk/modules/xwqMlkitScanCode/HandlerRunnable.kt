package uts.sdk.modules.xwqMlkitScanCode

/**
 * Wraps a block so that it can be posted to a Handler.
 */
open class HandlerRunnable(open val block: () -> Unit) : Runnable {
	override fun run() {
		this.block();
	}
}
