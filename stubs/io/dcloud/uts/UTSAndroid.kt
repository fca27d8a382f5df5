// Replacement of the host framework's `io.dcloud.uts` runtime, written for this module: host activity, permissions.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

object UTSAndroid {
	private var host: Activity? = null

	/** Host side: registers the activity the module runs in. */
	fun setUniActivity(activity: Activity?) {
		host = activity
	}

	fun getUniActivity(): Activity? = host

	fun getAppContext(): Context? = host?.applicationContext

	/** All held: grant(true, all). Otherwise asks the activity for them and calls deny(false, the held ones). */
	fun requestSystemPermission(
		activity: Activity,
		permissions: UTSArray<String>,
		grant: (allRight: Boolean, grantedList: UTSArray<String>) -> Unit,
		deny: (doNotAskAgain: Boolean, grantedList: UTSArray<String>) -> Unit
	) {
		val granted = permissions.filter { name, _ -> activity.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED }
		if (granted.size == permissions.size) {
			grant(true, granted)
		} else {
			activity.requestPermissions(permissions.toTypedArray(), 1001)
			deny(false, granted)
		}
	}
}
