package uts.sdk.modules.xwqMlkitScanCode

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import android.view.View

/**
 * Asks the system for a picture; the answer comes back to the host's onActivityResult under
 * REQUEST_CODE.
 */
open class PhotoAlbumListener : View.OnClickListener {
	companion object {
		const val REQUEST_CODE: Int = 1001
	}

	public var host: Activity;

	public constructor(activity: Activity) : super() {
		this.host = activity;
	}

	override fun onClick(v: View) {
		val intent = Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		this.host.startActivityForResult(intent, REQUEST_CODE);
	}
}
