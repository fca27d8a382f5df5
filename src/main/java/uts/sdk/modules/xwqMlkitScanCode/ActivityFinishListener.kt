/*
 * Turns a click on a view into a call to the registered OnCloseActivityListener's close. If no
 * listener is set, the click does nothing; the host activity is only stored.
 */
package uts.sdk.modules.xwqMlkitScanCode

import android.app.Activity
import android.view.View

interface OnCloseActivityListener {
	fun close()
}

open class ActivityFinishListener : View.OnClickListener {
	public var host: Activity;

	public constructor(activity: Activity) : super() {
		this.host = activity;
	}

	private var onCloseActivityListener: OnCloseActivityListener? = null;

	fun setOnCloseActivity(listener: OnCloseActivityListener) {
		onCloseActivityListener = listener;
	}

	override fun onClick(v: View) {
		onCloseActivityListener?.close();
	}
}
