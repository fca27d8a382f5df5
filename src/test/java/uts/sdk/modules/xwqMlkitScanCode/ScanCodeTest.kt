package uts.sdk.modules.xwqMlkitScanCode

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import io.dcloud.uni_modules.xwq_mlkit_scan_code.R
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.div
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanCodeTest {
	companion object {
		/**
		 * Snapshot of defaultParams taken by the first resetDefaults. It sits in the companion
		 * because JUnit makes a new instance for each test.
		 */
		var original: UTSJSONObject? = null
	}

	/**
	 * These lists are filled by the callbacks that params installs; each test starts with them
	 * empty because its instance is new.
	 */
	private val successes = mutableListOf<CallbackValType>()
	private val errors = mutableListOf<ErrorCallbackValType>()
	private var cancels = 0

	/**
	 * The first run copies defaultParams through a JSON round trip, so the snapshot is detached
	 * and later merges cannot change it.
	 */
	@Before
	fun resetDefaults() {
		// defaultParams lives as long as the class loader: put back the module's own defaults.
		val saved = original ?: (JSON.parse(JSON.stringify(defaultParams)) as UTSJSONObject).also { original = it }
		// Values are written back into the existing defaultParams object, which is the one the
		// module reads.
		for (key in UTSJSONObject.keys(saved)) {
			defaultParams[key] = saved[key]
		}
		// formatTypeDefault is module-level state too and is put back to 0 here.
		formatTypeDefault = 0
	}

	@After
	fun clearPicture() {
		System.clearProperty("camera.picture")
	}

	/**
	 * scanBox is always passed as non-null, so every open sets it. continuous and styleFollowIos
	 * stay null by default and so leave the restored defaults alone, because only non-null fields
	 * are merged.
	 */
	private fun params(scanBox: Boolean = false, continuous: Boolean? = null, styleFollowIos: Boolean? = null) =
		InitParamsTypeJSONObject(scanBox = scanBox, continuous = continuous, styleFollowIos = styleFollowIos,
			success = { successes.add(it) }, error = { errors.add(it) }, cancel = { cancels++ })

	/**
	 * With texts, the codes are drawn as QR codes into one picture for the camera; with none, the
	 * frame stays grey. The !! fails the test when the scan screen did not start.
	 */
	private fun open(params: InitParamsTypeJSONObject, vararg texts: String): MyMlkitScanActivity {
		if (texts.isNotEmpty()) {
			System.setProperty("camera.picture", picture(BarcodeFormat.QR_CODE, *texts).path)
		}
		return ExampleHost.open(params)!!
	}

	/** A square white picture with the codes side by side across its middle. */
	private fun picture(format: BarcodeFormat, vararg texts: String): File {
		// Worked layout with side 600 and size 200: two QR codes start at x = 600/4 − 100 = 50 and
		// 3·600/4 − 100 = 350, and one code starts at x = 200. All of them start at y = (600 −
		// 200)/2 = 200. Other formats are 200/3 = 66 high and start at y = 267.
		val side = 600
		val size = 200
		val img = BufferedImage(side, side, BufferedImage.TYPE_INT_RGB)
		// TYPE_INT_RGB starts all black, so the picture is painted white before the codes go on.
		for (x in 0 until side) for (y in 0 until side) img.setRGB(x, y, 0xffffff)
		texts.forEachIndexed { i, text ->
			val height = if (format == BarcodeFormat.QR_CODE) size else size / 3
			val matrix = MultiFormatWriter().encode(text, format, size, height)
			for (x in 0 until size) for (y in 0 until height) {
				// Set modules become black pixels in the code's slot. Each slot is side/texts.size
				// wide, so up to three 200-pixel codes fit side by side.
				if (matrix[x, y]) img.setRGB((2 * i + 1) * side / (2 * texts.size) - size / 2 + x, (side - height) / 2 + y, 0)
			}
		}
		val file = File.createTempFile("code", ".png")
		ImageIO.write(img, "png", file)
		return file
	}

	/**
	 * Runs the screen's own detector on a still bitmap without the camera, so the detector's
	 * format settings are what gets tested.
	 */
	private fun decode(screen: MyMlkitScanActivity, format: BarcodeFormat, text: String): List<Barcode> {
		val bitmap = BitmapFactory.decodeFile(picture(format, text).path)
		val task = screen.detector!!.process(InputImage.fromBitmap(bitmap, 0))
		// task.result throws if the task failed or did not complete within 100 ms, which fails the
		// test.
		ExampleHost.runLooper(100) { task.isComplete }
		return task.result
	}

	/**
	 * The bitmap uses the view's current laid-out size. draw runs the view's onDraw, so this can
	 * also set off whatever onDraw reports.
	 */
	private fun drawn(view: View): Bitmap {
		val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
		view.draw(Canvas(bitmap))
		return bitmap
	}

	private fun tap(view: View, x: Float, y: Float) {
		// Only ACTION_DOWN is sent, with no ACTION_UP, so touch listeners see the press but no
		// click is performed.
		view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0))
	}

	/** The system's permission dialog answers the host's latest request. */
	private fun answerCamera(result: Int) {
		// The names and results arrays line up by index. receiveResult delivers the answer for the
		// host's request intent, and HostActivity hands it on to the runtime.
		val request = ExampleHost.host.packageManager.buildRequestPermissionsIntent(arrayOf(CAMERA))
		val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(CAMERA))
			.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result))
		shadowOf(ExampleHost.host).receiveResult(request, Activity.RESULT_OK, answer)
	}

	private fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

	@Test
	fun openStartsTheScreenWithMergedOptionsOnlyWhenAllowed() {
		// markeTitle is set only on the first call, so the second open shows whether merging keeps
		// it.
		val first = params(scanBox = false)
		first.markeTitle = "对准条码"
		assertNotNull(ExampleHost.open(first))
		// A second call keeps what the first set and it does not give.
		val second = ExampleHost.open(params(scanBox = false, continuous = true))!!
		assertEquals("对准条码", defaultParams.markeTitle)
		assertEquals(true, defaultParams.continuous)
		assertEquals("对准条码", text(second, R.id.footer_recognition))

		// With the camera denied, the next started activity is not the scan screen, so open
		// returns null and the runtime has asked for CAMERA.
		assertNull(ExampleHost.open(params(), grantCamera = false))
		assertEquals(CAMERA, shadowOf(ExampleHost.host).lastRequestedPermission.requestedPermissions[0])
		// Granted at the dialog: the scan screen starts.
		shadowOf(ExampleHost.host.application).grantPermissions(CAMERA)
		answerCamera(PERMISSION_GRANTED)
		assertEquals(MyMlkitScanActivity::class.java.name, shadowOf(ExampleHost.host).nextStartedActivity.component!!.className)
		// Refused at the dialog for good: no scan screen, and openCamera does not ask again.
		assertNull(ExampleHost.open(params(), grantCamera = false))
		answerCamera(PERMISSION_DENIED)
		assertNull(shadowOf(ExampleHost.host).nextStartedActivity)

		// With the scan activity removed from the package manager, openCameraByJs shows the
		// expected toast instead of starting anything.
		shadowOf(ExampleHost.host.packageManager).removeActivity(ComponentName(ExampleHost.host, MyMlkitScanActivity::class.java))
		openCameraByJs(params())
		assertEquals("请打自定义基座后再运行", ShadowToast.getTextOfLatestToast())
		assertNull(shadowOf(ExampleHost.host).nextStartedActivity)
	}

	@Test
	fun closeFinishesAnOpenScreenAndOtherwiseDoesNothing() {
		// With no screen open, close must return without error.
		closeCameraByJs()
		val screen = open(params())
		closeCameraByJs()
		assertTrue(screen.isFinishing)
	}

	@Test
	fun fullScreenReportsTheTypedResultOverAStillPhotoAndCloses() {
		// There is one code in the picture: the frame decodes it, classifies it as a url and
		// closes the screen.
		val screen = open(params(), "https://example.org/a")
		ExampleHost.runLooper(5000) { screen.isFinishing }
		assertEquals(1, successes.size)
		assertEquals("url", successes[0].type)
		assertEquals("https://example.org/a", successes[0].data.url)
		// A drawable in ivPic shows that the still frame was put on screen.
		assertNotNull(screen.ivPic!!.drawable)
		assertTrue(screen.isFinishing)
		// A later redraw reports nothing more.
		drawn(screen.overlay!!)
		ExampleHost.runLooper(1000)
		assertEquals(1, successes.size)
	}

	@Test
	fun severalCodesShowMarkersAndTheTappedOneIsReported() {
		// The two codes sit at x 50..250 and 350..550 of the picture. With more than one code,
		// nothing is reported until the tap.
		val screen = open(params(), "left code", "right code")
		ExampleHost.runLooper(3000) { screen.ivPic!!.drawable != null }
		val overlay = screen.overlay!!
		val bitmap = drawn(overlay)
		val accent = ContextCompat.getColor(screen, R.color.colorAccent)
		var sumX = 0L
		var sumY = 0L
		var count = 0
		// Only accent pixels in the right half are summed, so their mean lands on the right code's
		// marker and not on the left one's.
		for (x in overlay.width / 2 until overlay.width) for (y in 0 until overlay.height) {
			if (bitmap.getPixel(x, y) == accent) { sumX += x; sumY += y; count++ }
		}
		// count > 0 proves a marker was drawn there before it is tapped.
		assertTrue(count > 0)
		tap(overlay, sumX / count.toFloat(), sumY / count.toFloat())
		ExampleHost.runLooper(1000) { screen.isFinishing }
		assertEquals(listOf("right code"), successes.map { it.data.text })
		assertTrue(screen.isFinishing)
	}

	@Test
	fun scanBoxDecodesTheBoxAreaAndDrawsItsTitle() {
		// A red title is used so that its pixels can be counted above the box.
		val options = params(scanBox = true)
		options.scanBoxTitle = "请扫描"
		options.scanBoxTitleColor = "#ffff0000"
		val screen = open(options, "box code")
		ExampleHost.runLooper(5000) { screen.isFinishing }
		assertEquals(listOf("box code"), successes.map { it.data.text })
		val box = screen.findViewById<BoxView>(R.id.scan_box_wrap)
		// The box has no markers: a tap on it picks nothing.
		tap(box, 100f, 100f)
		assertEquals(1, successes.size)
		val bitmap = drawn(box)
		// BoxView draws the title baseline at the box top minus the text size, so red pixels are
		// searched only in rows above scan.top.
		val scan = box.getScanPoint()
		var red = 0
		for (x in 0 until box.width) for (y in 0 until scan.top.toInt()) {
			if (bitmap.getPixel(x, y) == Color.RED) red++
		}
		assertTrue(red > 0)
	}

	@Test
	fun continuousReportsEveryCodeAndKeepsScanning() {
		// continuous keeps the screen open and reports each decoded code. The toast text comes
		// from showToastText.
		val options = params(continuous = true)
		options.showToast = true
		options.showToastText = "已识别"
		val screen = open(options, "first", "second")
		ExampleHost.runLooper(5000) { successes.size >= 4 }
		// The two codes come back in picture order, then again from later frames.
		assertEquals(listOf("first", "second", "first", "second"), successes.take(4).map { it.data.text })
		assertEquals("已识别", ShadowToast.getTextOfLatestToast())
		assertFalse(screen.isFinishing)
	}

	@Test
	fun noCodeZoomsInStepByStepThenReportsAnErrorAfterTwentySeconds() {
		// No texts are given, so the frame is grey and nothing can be decoded.
		val options = params()
		options.autoZoom = true
		val screen = open(options)
		ExampleHost.runLooper(8000)
		// After 8 s of frames with no code, the zoom has stepped up to 4.
		assertEquals(4f, screen.mCamera!!.cameraInfo.zoomState.value!!.zoomRatio)
		// Frames the detector fails on are let go, so the next frames still come.
		val detector = screen.detector
		// A closed client makes process fail on each frame during this second.
		screen.detector = BarcodeScanning.getClient(BarcodeScannerOptions.Builder().build()).apply { close() }
		ExampleHost.runLooper(1000)
		screen.detector = detector
		// With the real detector back, the test waits up to 20 s for the no-code error. No success
		// may have been reported.
		ExampleHost.runLooper(20000) { errors.isNotEmpty() }
		assertEquals("未识别到二维码！", errors[0].msg)
		assertTrue(screen.isFinishing)
		assertTrue(successes.isEmpty())
	}

	@Test
	fun albumPictureIsReportedAndTheScreenCloses() {
		val screen = open(params())
		// Clicking footer_asml must start an ACTION_PICK request for a result.
		screen.findViewById<View>(R.id.footer_asml).performClick()
		val request = shadowOf(screen).nextStartedActivityForResult
		assertEquals(Intent.ACTION_PICK, request.intent.action)
		// The picked URI is a file holding one QR code. The screen decodes it, reports it and
		// closes.
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK,
			Intent().setData(Uri.fromFile(picture(BarcodeFormat.QR_CODE, "from album"))))
		ExampleHost.runLooper(2000) { screen.isFinishing }
		assertEquals(listOf("from album"), successes.map { it.data.text })
		assertTrue(screen.isFinishing)
	}

	@Test
	fun flashlightTapsToggleTorchIconAndLabel() {
		// scanBox is false and there is no iOS style, so the light_open and light_close icons are
		// expected.
		val screen = open(params())
		val light = screen.findViewById<ImageView>(R.id.flashlight)
		val torch = screen.mCamera!!.cameraInfo
		light.performClick()
		// torchState 1 is on and 0 is off.
		assertEquals(1, torch.torchState.value)
		assertEquals(R.drawable.light_open, shadowOf(light.drawable).createdFromResId)
		assertEquals("轻触关闭", text(screen, R.id.text_flashlight))
		light.performClick()
		assertEquals(0, torch.torchState.value)
		assertEquals(R.drawable.light_close, shadowOf(light.drawable).createdFromResId)
		assertEquals("轻触打开", text(screen, R.id.text_flashlight))
	}

	@Test
	fun backButtonAndSystemBackCancel() {
		// The header back button and onBackPressed must each call cancel exactly once and finish
		// the screen.
		val screen = open(params())
		screen.findViewById<View>(R.id.header_back).performClick()
		assertEquals(1, cancels)
		assertTrue(screen.isFinishing)
		val again = open(params())
		again.onBackPressed()
		assertEquals(2, cancels)
		assertTrue(again.isFinishing)
	}

	@Test
	fun tapOnThePreviewFocusesAndZoomsIn() {
		// A single press on the preview starts focusing and adds 0.1 to the zoom ratio.
		val screen = open(params())
		val zoom = screen.mCamera!!.cameraInfo.zoomState
		val before = zoom.value!!.zoomRatio
		tap(screen.mPreviewView!!, 100f, 100f)
		assertTrue(screen.overlay!!.mIsFocusing)
		assertEquals(before + 0.1f, zoom.value!!.zoomRatio, 0.001f)
	}

	@Test
	fun screenOptionsChangeLayoutLabelsLensAndTexts() {
		// The iOS style changes the flashlight's first label and moves footer_asml into
		// bottom_content.
		val options = params(styleFollowIos = true)
		options.cameraType = "FRONT"
		options.photoText = "从相册选"
		options.markeTitle = "对准二维码"
		val screen = open(options)
		assertEquals("轻触点亮", text(screen, R.id.text_flashlight))
		screen.findViewById<View>(R.id.flashlight).performClick()
		assertEquals("轻触关闭", text(screen, R.id.text_flashlight))
		assertEquals(R.id.bottom_content, (screen.findViewById<View>(R.id.footer_asml).parent as View).id)
		// cameraType FRONT gives the front lens unless exactly one camera is listed; in that case,
		// that camera's own lens is used.
		assertEquals(CameraSelector.LENS_FACING_FRONT, screen.mCamera!!.cameraInfo.lensFacing)
		assertEquals("从相册选", text(screen, R.id.text_asml))
		assertEquals("对准二维码", text(screen, R.id.footer_recognition))
	}

	@Test
	fun resultTypesFollowTheCodeAndFormatsValFilters() {
		// Decoded barcodes go straight into getBarcodesInfo. With true, each one is reported at
		// once, with a type taken from the code's content.
		val screen = open(params())
		val overlay = screen.overlay!!
		overlay.getBarcodesInfo(decode(screen, BarcodeFormat.QR_CODE, "WIFI:T:WPA;S:home;P:secret;;")[0], true)
		overlay.getBarcodesInfo(decode(screen, BarcodeFormat.QR_CODE, "https://example.org/b")[0], true)
		overlay.getBarcodesInfo(decode(screen, BarcodeFormat.QR_CODE, "plain words")[0], true)
		assertEquals(listOf("wifi", "url", "text"), successes.map { it.type })
		assertEquals("home", successes[0].data.ssid)
		assertEquals("secret", successes[0].data.password)
		assertEquals("https://example.org/b", successes[1].data.url)
		assertEquals("plain words", successes[2].data.text)

		screen.finish()
		val options = params()
		// formatsVal limits the detector to CODE_128, so a QR picture decodes to nothing while a
		// CODE_128 one keeps its raw value.
		options.formatsVal = Barcode.FORMAT_CODE_128
		val code128 = open(options)
		assertTrue(decode(code128, BarcodeFormat.QR_CODE, "qr").isEmpty())
		assertEquals("12345678", decode(code128, BarcodeFormat.CODE_128, "12345678")[0].rawValue)
	}

	@Test
	fun numbersDivideLikeJavaScript() {
		// Number division follows JavaScript: 640/1080 gives about 0.5926 rather than integer 0,
		// and 6/3 gives 2.
		assertEquals(0.5926, ((640 as Number) / 1080).toDouble(), 0.0001)
		assertEquals(2, (6 as Number) / 3)
		// A Double key finds the entry stored for 256.
		assertEquals(256, barCodeFomat.get(256.0))
	}

	@Test
	fun gbkTextReadAsLatin1ComesBackReadable() {
		// GBK bytes read as ISO-8859-1 turn back into the original text, and null gives an empty
		// string.
		assertEquals("你好", NativeCode.stringCharsetFormate(String("你好".toByteArray(charset("GBK")), Charsets.ISO_8859_1)))
		assertEquals("", NativeCode.stringCharsetFormate(null))
	}
}
