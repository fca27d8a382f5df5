// Replacement of the host framework's `io.dcloud.uts` runtime, written for this module: host activity, permissions.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

object UTSAndroid {
	private var host: Activity? = null
	private var nextRequestCode = 1001
	/** Requests sent and not yet answered, by request code: the names asked for, grant, deny. */
	private val pending = HashMap<Int, Triple<UTSArray<String>, (Boolean, UTSArray<String>) -> Unit, (Boolean, UTSArray<String>) -> Unit>>()

	/** Host side: registers the activity the module runs in. */
	fun setUniActivity(activity: Activity?) {
		host = activity
	}

	fun getUniActivity(): Activity? = host

	fun getAppContext(): Context? = host?.applicationContext

	/** All held: grant(true, all) at once. Otherwise asks the activity for them; onRequestPermissionsResult answers. */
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
			val requestCode = nextRequestCode++
			pending[requestCode] = Triple(permissions, grant, deny)
			activity.requestPermissions(permissions.toTypedArray(), requestCode)
		}
	}

	/**
	 * Host side: the host activity's onRequestPermissionsResult. All granted: grant(true, all). Some
	 * granted: grant(false, the granted ones). None: deny(doNotAskAgain, none), doNotAskAgain when the
	 * system will not ask again for a refused one.
	 */
	fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		val (requested, grant, deny) = pending.remove(requestCode) ?: return
		val granted = requested.filter { name, _ ->
			permissions.indices.any { permissions[it] == name && grantResults[it] == PackageManager.PERMISSION_GRANTED }
		}
		if (granted.size == requested.size) {
			grant(true, granted)
		} else if (granted.size > 0) {
			grant(false, granted)
		} else {
			deny(requested.any { host?.shouldShowRequestPermissionRationale(it) == false }, granted)
		}
	}
}
