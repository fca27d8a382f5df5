package uts.sdk.modules.xwqMlkitScanCode

import android.Manifest
import android.app.Activity
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/**
 * The README's start, not a test: it does the host app framework's part and no more. A host
 * activity is registered with the runtime, the camera permission is granted as a user would,
 * openCameraByJs is called with options from the command line and callbacks that print what they
 * get, the screen the module starts is launched and the main looper runs until a callback, the
 * screen closing, or 25 s. The stand-in camera shows the picture named by -Dcamera.picture.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanCodeExample {
	@Test
	fun run() {
		var calls = 0
		val screen = ExampleHost.open(InitParamsTypeJSONObject(
			scanBox = System.getProperty("scanBox")?.toBoolean(),
			continuous = System.getProperty("continuous")?.toBoolean(),
			styleFollowIos = System.getProperty("styleFollowIos")?.toBoolean(),
			success = { println("success: $it"); calls++ },
			error = { println("error: $it"); calls++ },
			cancel = { println("cancel"); calls++ }
		))
		println(if (screen == null) "the scan screen did not start" else "scan screen started: ${screen.javaClass.simpleName}")
		ExampleHost.runLooper(25_000) { calls > 0 && screen?.isFinishing != false }
		println("screen closed: ${screen?.isFinishing}")
	}
}

/** The host's activity: it hands the user's answer to a permission request on to the runtime. */
class HostActivity : Activity() {
	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		UTSAndroid.onRequestPermissionsResult(requestCode, permissions, grantResults)
	}
}

/** The host's part, which the tests reuse. */
object ExampleHost {
	lateinit var host: Activity

	/** Registers a host activity, grants the camera, calls openCameraByJs and launches what it starts. */
	fun open(params: InitParamsTypeJSONObject, grantCamera: Boolean = true): MyMlkitScanActivity? {
		host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
		UTSAndroid.setUniActivity(host)
		if (grantCamera) {
			shadowOf(host.application).grantPermissions(Manifest.permission.CAMERA)
		} else {
			shadowOf(host.application).denyPermissions(Manifest.permission.CAMERA)
		}
		// Robolectric plays no media unless told the sound's length.
		ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
		openCameraByJs(params)
		// A denied camera starts the system's permission request instead of the scan screen.
		val intent = shadowOf(host).nextStartedActivity
		if (intent?.component?.className != MyMlkitScanActivity::class.java.name) {
			return null
		}
		return Robolectric.buildActivity(MyMlkitScanActivity::class.java, intent).setup().get()
	}

	/** Runs the main looper in 50 ms steps, letting the camera's analyzer thread post back, until done() or ms. */
	fun runLooper(ms: Long, done: () -> Boolean = { false }) {
		var elapsed = 0L
		while (elapsed < ms && !done()) {
			Thread.sleep(3)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
			elapsed += 50
		}
	}
}
