/*
 * Click listener that forwards each click to a settable OnOpenLightListener; clicks before one is
 * set do nothing.
 */
package uts.sdk.modules.xwqMlkitScanCode

import android.app.Activity
import android.view.View

open class OpenLightListener : View.OnClickListener {
	public var host: Activity;

	public constructor(activity: Activity) : super() {
		this.host = activity;
	}

	private var onOpenLightListener: OnOpenLightListener? = null;

	fun setOnOpenLightListener(listener: OnOpenLightListener) {
		onOpenLightListener = listener;
	}

	override fun onClick(v: View) {
		onOpenLightListener?.onOpenLight();
	}
}
