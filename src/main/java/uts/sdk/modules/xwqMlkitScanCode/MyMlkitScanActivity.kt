/*
 * Runs a camera barcode scanner. CameraX frames go to an ImageAnalysis analyzer on a single worker
 * thread. That analyzer turns each frame, or an upright crop of the scan-box area when one is
 * configured, into an ML Kit InputImage and posts a detection runnable 300 ms later.
 * OnSuccessListenerClass handles found codes: it updates the overlays, ends or pauses scanning,
 * plays a sound and vibrates. On empty results it starts an auto-zoom timer and gives up after
 * enough empty results. The activity is its own LifecycleOwner, and the shared defaultParams
 * decide layout, formats, continuous or one-shot mode and which controls show.
 */
package uts.sdk.modules.xwqMlkitScanCode

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.ExifInterface
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

import io.dcloud.uni_modules.xwq_mlkit_scan_code.R
import io.dcloud.uts.*
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.console

import java.io.File
import java.io.FileNotFoundException
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

class MyMlkitScanActivity : Activity(), LifecycleOwner {
	companion object {
		/**
		 * Weak, so the static holder never keeps a destroyed activity alive. It is set in onCreate
		 * and cleared in onDestroy, so getInstance returns null outside that window or once the
		 * activity has been collected.
		 */
		public var weakActivity: WeakReference<MyMlkitScanActivity>? = null
		public fun getInstance():MyMlkitScanActivity?{
			val activity = weakActivity?.get()
			return activity
		}
	}

	private var bottomLinearLayout: LinearLayout? = null
	private var flashlightWrapLayout: LinearLayout? = null
	private var footerAsml:ImageView ? = null // 相册
	public var cameraProvider: ProcessCameraProvider? = null
	public var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>? = null
	/**
	 * onCreate looks up only one of overlay and scanBoxOverlay, chosen by defaultParams.scanBox,
	 * and the other stays null. That is why initScale and the touch handler return early in
	 * scan-box mode before touching overlay.
	 */
	public var overlay: ScanOverlay? = null //矩形框

	public var scanBoxOverlay:BoxView?=null

	public var ivPic:ImageView? = null
	private var barcodeScanner: BarcodeScanner? = null
	public var detector: BarcodeScanner? = null
	public var imageCapture: ImageCapture? = null
	public var preview: Preview? = null
	public var maxZoomRatio: Float = 1.0f
	public var isFlashlightOn = false

	/**
	 * Activity is not itself a LifecycleOwner, so this registry is driven by hand from each
	 * lifecycle callback and handed to CameraX wherever an owner is needed.
	 */
	private val mLifecycleRegistry = LifecycleRegistry(this)
	override val lifecycle: Lifecycle
		get() = mLifecycleRegistry

	public var ivStatus = false
	/**
	 * While true, taps on the preview are swallowed, so tap-to-focus and tap-to-zoom stop once a
	 * result is shown.
	 */
	private var isFinish = false
	/**
	 * A single thread, so analyze calls never overlap; it is shut down in onDestroy.
	 */
	private val analysisExecutor = Executors.newSingleThreadExecutor()

	private fun getScreenBoundsWithDecor() {
		val metrics = DisplayMetrics()
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics)

		val screenLeft = 0
		val screenTop = 0
		val screenRight = metrics.widthPixels
		val screenBottom = metrics.heightPixels

		console.log("ScreenBounds", "Left: ${screenLeft.toString(10)}, Top: ${screenTop.toString(10)}, Right: $screenRight, Bottom: $screenBottom")
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Moves the hand-driven registry to CREATED before the camera provider listener below can
		// bind use cases to this owner.
		mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
		// Must run before setContentView, because requestWindowFeature throws once content has
		// been set.
		hideNavigation_statuBar()
		// styleFollowIos wins over scanBox when picking the layout. It also swaps the default
		// light captions, which custom captions from defaultParams can still override below.
		if(defaultParams.styleFollowIos == true){
			setContentView(R.layout.scan_code_activity_fllow_ios)
			lightOnText = "轻触点亮";
			lightOffText = "轻触关闭";
		}else if(defaultParams.scanBox == true){
			setContentView(R.layout.scan_code_activity_tm)
		}else{
			setContentView(R.layout.scan_code_activity)
		}
		bottomLinearLayout  = findViewById<LinearLayout>(R.id.bottom_content)
		flashlightWrapLayout  = findViewById<LinearLayout>(R.id.flashlight_wrap)
		weakActivity = WeakReference(this)
		if(defaultParams.scanBox == true){
			scanBoxOverlay = findViewById<BoxView>(R.id.scan_box_wrap)
		}else{
			overlay = findViewById<ScanOverlay>(R.id.overlay)
		}
		ivPic = findViewById<ImageView>(R.id.ivPic) // 图片
		ivPic!!.scaleType = ImageView.ScaleType.CENTER_CROP
		mPreviewView = findViewById<PreviewView>(R.id.camera_preview);
		if(defaultParams.markeTitle != null && defaultParams.markeTitle != ""){
			val markerTxt = findViewById<TextView>(R.id.footer_recognition)
			markerTxt.text = defaultParams.markeTitle
		}
		// 灯光
		if(defaultParams.lightOnText != null && defaultParams.lightOnText != ""){
			lightOnText = defaultParams.lightOnText!!
		}
		if(defaultParams.lightOffText != null && defaultParams.lightOffText != ""){
			lightOffText = defaultParams.lightOffText!!
		}

		// On API 31 and later the width becomes width²/height and the height becomes half of the
		// screen height minus system-bar insets. A 1080×2400 window with 100 px of bars gives
		// 486×1150; older devices use half of each display dimension.
		var targetWidth:Int = 0
		var targetHeight:Int = 0
		if (Build.VERSION.SDK_INT > 30) {
			targetWidth = getWindowManager().getCurrentWindowMetrics().getBounds().width()
			val screenHeight = getWindowManager().getCurrentWindowMetrics().getBounds().height();
			val windowInsets = getWindowManager().getCurrentWindowMetrics().getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
			targetWidth = (targetWidth * (targetWidth.toDouble() / screenHeight)).toInt();
			targetHeight = ((screenHeight - windowInsets.bottom - windowInsets.top) / 2);
		} else {
			val metrics = DisplayMetrics()
			getWindowManager().getDefaultDisplay().getMetrics(metrics)
			val displayMetrics = getResources().getDisplayMetrics()
			targetWidth = displayMetrics.widthPixels / 2
			targetHeight = displayMetrics.heightPixels / 2

		}
		cameraProviderFuture = ProcessCameraProvider.getInstance(this)
		var that: MyMlkitScanActivity = this

		// 未匹配到的格式回退到 barCodeFomat[0]
		if(defaultParams.formatsVal != null ){
			formatTypeDefault = barCodeFomat.get(defaultParams.formatsVal!!) ?: barCodeFomat.get(Barcode.FORMAT_ALL_FORMATS)!!;
		}
		// ML Kit calls this when it suggests zooming. The suggested ratio is ignored and the
		// camera is set to the midpoint of its linear zoom range. Returning false, once the
		// activity is gone, tells ML Kit the zoom was not applied.
		val vbuilder = ZoomSuggestionOptions.Builder({ currentZoomRatio: Float -> run {
			val that = weakActivity?.get()
			if(that != null && !that.isDestroyed){
				val cameraControl = that.mCamera?.cameraControl
				cameraControl?.setLinearZoom(0.5f) // 缩放
				return@run true
			}else{
				return@run false
			}
		} }).setMaxSupportedZoomRatio(10.0f);
		// The detector only looks for formatTypeDefault, and the zoom options let it request up to
		// 10x.
		val options = BarcodeScannerOptions.Builder().setBarcodeFormats(formatTypeDefault.toInt()).setZoomSuggestionOptions(
			vbuilder.build()).build();
		detector = BarcodeScanning.getClient(options);
		// KEEP_ONLY_LATEST drops frames that arrive while one is still held, so analysis always
		// sees the newest frame. CameraX delivers no new frame until the current ImageProxy is
		// closed.
		val analysisBuilder = ImageAnalysis.Builder()
		  .setTargetResolution(Size(targetWidth, targetHeight)) // 设置动态分析的目标分辨率
		  .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
		  .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888);
														  
		val imageAnalysis = analysisBuilder.build();
		// ImgAnalysis is built here on the main thread, so its Handler posts to the main looper.
		// scanBoxOverlay is null unless scanBox is set, and that null selects full-frame analysis.
		imageAnalysis.setAnalyzer(analysisExecutor, ImgAnalysis(mPreviewView,scanBoxOverlay))

		val cameraManager:CameraManager =  getSystemService(Context.CAMERA_SERVICE) as CameraManager
		val cameraIds = cameraManager.getCameraIdList()
		for (cameraId in cameraIds) {
		  val cameraCharacteristics:CameraCharacteristics =  cameraManager.getCameraCharacteristics(cameraId)
		  val facing:Int? = (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) )
		  val orientation:Int? = (cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) )

		  // 找到后置摄像头
		  if (facing == CameraCharacteristics.LENS_FACING_BACK  ) {
		  } else if (facing == CameraCharacteristics.LENS_FACING_FRONT ) {
		  } else if (facing == CameraCharacteristics.LENS_FACING_EXTERNAL ) {
		  }
		}

		class IntentRunableCameraProvider : Runnable {
			override fun run() {
				that.cameraProvider = that.cameraProviderFuture!!.get()
				// 选择后置摄像头作为默认
				val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
				// 设置预览视图
				that.preview = Preview.Builder().build()
				that.preview!!.setSurfaceProvider(that.mPreviewView!!.getSurfaceProvider())
				that.cameraProvider?.unbindAll()
				if(defaultParams.scanBox == true){
					that.mCamera = that.cameraProvider!!.bindToLifecycle(that, cameraSelector,
					  that.preview, imageAnalysis)
				}else{
					that.imageCapture = ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
					  .build()
					that.mCamera = that.cameraProvider!!.bindToLifecycle(that, cameraSelector,
					  that.preview, imageAnalysis, that.imageCapture)
				}
				that.mPreviewView!!.setOnTouchListener(OnPriviewTouchListenerClass())
			}
		}
		// Runs CameraSetup on the main thread once the provider future completes, passing the
		// camera ids, the manager and the analysis use case.
		that.cameraProviderFuture?.addListener(CameraSetup(that, cameraIds, cameraManager, imageAnalysis),
		  ContextCompat.getMainExecutor(this))

		// 关闭
		val closeImg = findViewById<ImageView>(R.id.header_back)
		val listener = ActivityFinishListener(this)
		// The cancel callback fires before finish, as in onBackPressed, so both user exits report
		// a cancel.
		listener.setOnCloseActivity(object : OnCloseActivityListener {
			override fun close() {
				defaultParams?.cancel?.invoke()
				that.finish()
			}
		})
		closeImg.setOnClickListener(listener)

		// 相册
		footerAsml = findViewById<ImageView>(R.id.footer_asml)
		footerAsml!!.setOnClickListener(PhotoAlbumListener(this))

		// 隐藏灯光
		if(defaultParams.showLamplight == false){
			val flashlightLayout = findViewById<ImageView>(R.id.flashlight)
			val parent = flashlightLayout.getParent() as LinearLayout
			parent.setVisibility(View.GONE)
		}
		// In scan-box mode the album button is always hidden, because album results are not used
		// for region scanning (see onSuccess).
		if(defaultParams.scanBox == true){
			footerAsml?.setVisibility(View.GONE)
		}
		// 隐藏相册
		if(defaultParams.showPhotoAlbum == false){
			// In the iOS-style and scan-box layouts only the icon is hidden. In the default layout
			// its parent is hidden, and the cast expects that parent to be a LinearLayout.
			if(defaultParams.styleFollowIos == true || defaultParams.scanBox == true){
				footerAsml?.setVisibility(View.GONE)
			}else{
				val parent = footerAsml?.getParent() as LinearLayout
				parent.visibility = View.GONE
			}
		}
	}
	/**
	 * Turns each frame into an ML Kit InputImage and posts detection on the main thread 300 ms
	 * later. Ownership of the ImageProxy passes to the posted detection; when the input is
	 * unusable, the frame is closed here so the next one can arrive.
	 */
	private inner class ImgAnalysis(private val previewView: PreviewView?, private val scanBox: BoxView?)
	: ImageAnalysis.Analyzer {
		private var handler = Handler()
		/**
		 * Returning null gives no default, leaving the size to setTargetResolution on the builder.
		 */
		override val defaultTargetResolution: Size?
			get() = null

		override fun analyze(imageProxy: ImageProxy) {
			val imageWidth = imageProxy.width
			val imageHeight = imageProxy.height

			try {
				// 如果有自定义扫描框，只分析扫描框区域
				if (previewView != null && scanBox != null) {
					// 获取裁剪后的位图
					val croppedBitmap = cropToScanArea(imageProxy, scanBox, previewView)
					if (croppedBitmap != null) {
						// Bitmap转InputImage: cropToScanArea has already turned the crop upright
						val image = InputImage.fromBitmap(croppedBitmap, 0)
						 // 延迟处理
						handler.postDelayed(HandlerRunnable(ScanBoxDetection(image, this@MyMlkitScanActivity,
							imageProxy, imageWidth, imageHeight)),300)
					} else {
						console.log("error---Invalid parameters for InputImage")
						// Closing the rejected frame is what lets CameraX deliver the next one.
						imageProxy.close()
					}
				} else {
					// 全屏扫描
					val mediaImage = imageProxy.image

					// 检查参数有效性
					if (mediaImage != null && imageProxy.imageInfo.rotationDegrees >= 0) {
						// rotationDegrees tells ML Kit how to turn the sensor frame upright. If
						// image is null the frame is closed below instead.
						val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
						handler.postDelayed(HandlerRunnable(FullScreenDetection(image, this@MyMlkitScanActivity,
							imageProxy, imageWidth, imageHeight)),300)
					} else {
						console.log("error---Invalid parameters for InputImage")
						imageProxy.close()
					}
				}
			} catch (e: Exception) {
				console.log("fail---------",e)
			}

		}

		/**
		 * 在预览视图中获取BoxView的坐标位置
		 * @param boxView BoxView自定义视图
		 * @param previewView PreviewView相机预览视图
		 * @return 在预览视图坐标系中的矩形区域
		 */
		private fun getBoxViewInPreviewCoordinates(boxView: BoxView, previewView: View): android.graphics.Rect {
			// 获取BoxView在屏幕上的位置
			val boxLocation = IntArray(2)
			// Both views are located on screen, so the difference between them is the box's offset
			// inside the preview. For example, a box at (40, 300), a preview at (0, 80) and a scan
			// rect of (20, 20, 520, 520) give (60, 240, 560, 740).
			boxView.getLocationOnScreen(boxLocation)
			val boxX = boxLocation[0]
			val boxY = boxLocation[1]

			// 获取PreviewView在屏幕上的位置
			val previewLocation = IntArray(2)
			previewView.getLocationOnScreen(previewLocation)
			val previewX = previewLocation[0]
			val previewY = previewLocation[1]

			// 计算BoxView相对于PreviewView的坐标
			val relativeX = boxX - previewX
			val relativeY = boxY - previewY

			// 获取BoxView的扫描区域
			val scanRect = boxView.getScanPoint()

			// 转换为PreviewView坐标系中的矩形
			return android.graphics.Rect(
				scanRect.left.toInt() + relativeX,
				scanRect.top.toInt() + relativeY,
					scanRect.right.toInt() + relativeX,
					scanRect.bottom.toInt() + relativeY
			)
		}
		/**
		 * 裁剪图片到扫描区域
		 */
		private fun cropToScanArea(imageProxy: ImageProxy, boxView: BoxView, previewView: PreviewView): Bitmap? {
			// Any failure, such as a bitmap conversion error, is logged and yields null, which
			// analyze handles like a too-small crop by closing the frame.
			try {
				// 获取BoxView在预览视图中的矩形区域
				val previewScanRect = getBoxViewInPreviewCoordinates(boxView, previewView)
				// 获取预览视图尺寸
				val previewWidth = previewView.width
				val previewHeight = previewView.height

				// 获取图片原始尺寸
				val imageWidth = imageProxy.width
				val imageHeight = imageProxy.height
				val rotationDegrees = imageProxy.imageInfo.rotationDegrees

				// 计算从预览坐标到图片坐标的映射矩形
				val imageRect = calculateImageRectWithRotation(
					previewScanRect,
					previewWidth,
					previewHeight,
					imageWidth,
					imageHeight,
					rotationDegrees
				)

				// 从ImageProxy获取Bitmap
				val bitmap = imageProxy.toBitmap()

				// 确保矩形在图片范围内
				val safeRect = ensureRectInBounds(imageRect, bitmap.width, bitmap.height)

				// Crops of 10 px or less on either side are rejected. The bitmap is still in
				// sensor orientation, so the crop is cut first and only the small crop is rotated.
				if (safeRect.width() > 10 && safeRect.height() > 10) {
					// 裁剪出扫描区域
					val croppedBitmap = Bitmap.createBitmap(
						bitmap,
						safeRect.left,
						safeRect.top,
						safeRect.width(),
						safeRect.height()  )

					// 根据旋转角度调整输出图像方向
					return if (rotationDegrees != 0) rotateBitmap(croppedBitmap, rotationDegrees) else croppedBitmap
				} else {
					console.error("截取区域太小:", safeRect.width(), safeRect.height())
					return null
				}
			} catch (e: Throwable) {
				console.error("截取失败:", e)
				return null
			}
		}

		/**
		 * 根据旋转角度计算图片矩形
		 */
		private fun calculateImageRectWithRotation(
			previewRect: android.graphics.Rect,
			previewWidth: Number,
			previewHeight: Number,
			imageWidth: Number,
			imageHeight: Number,
			rotation: Number
		): android.graphics.Rect {
			// Preview-to-image scale factors for 0 and 180. For 90 and 270 the preview axes are
			// swapped relative to the image, so those cases divide by the other preview side.
			val scaleX = imageWidth / previewWidth
			val scaleY = imageHeight / previewHeight

			return when (rotation) {
				// Preview y becomes image x, and preview x measured from the right edge becomes
				// image y. Example: preview 1080×1920, image 640×480 and preview rect (340, 660,
				// 740, 1060) give scales 1/3 and 0.444, producing (220, 151, 353, 328).
				90 -> {
					// 图片顺时针旋转90度
					val rotatedScaleX = imageWidth / previewHeight
					val rotatedScaleY = imageHeight / previewWidth

					android.graphics.Rect(
						Math.floor(previewRect.top * rotatedScaleX).toInt(),
						Math.floor((previewWidth - previewRect.right) * rotatedScaleY).toInt(),
							Math.floor(previewRect.bottom * rotatedScaleX).toInt(),
							Math.floor((previewWidth - previewRect.left) * rotatedScaleY).toInt()
					)
				}
				// Mirror of the 90 case: preview y measured from the bottom becomes image x, and
				// preview x becomes image y.
				270 -> {
					// 图片顺时针旋转270度
					val rotatedScaleX = imageWidth / previewHeight
					val rotatedScaleY = imageHeight / previewWidth

					android.graphics.Rect(
						Math.floor((previewHeight - previewRect.bottom) * rotatedScaleX).toInt(),
						Math.floor(previewRect.left * rotatedScaleY).toInt(),
						Math.floor((previewHeight - previewRect.top) * rotatedScaleX).toInt(),
						Math.floor(previewRect.right * rotatedScaleY).toInt()
					)
				}
				// Both axes are flipped, each measured from the opposite edge.
				180 -> {
					// 图片旋转180度
					android.graphics.Rect(
						Math.floor((previewWidth - previewRect.right) * scaleX).toInt(),
						Math.floor((previewHeight - previewRect.bottom) * scaleY).toInt(),
							Math.floor((previewWidth - previewRect.left) * scaleX).toInt(),
							Math.floor((previewHeight - previewRect.top) * scaleY).toInt()
					)
				}
				0 -> {
					// 无旋转
					android.graphics.Rect(
						Math.floor(previewRect.left * scaleX).toInt(),
						Math.floor(previewRect.top * scaleY).toInt(),
						Math.floor(previewRect.right * scaleX).toInt(),
						Math.floor(previewRect.bottom * scaleY).toInt()
					)
				}
				else -> {
					// 其他角度，默认无旋转
					android.graphics.Rect(
						Math.floor(previewRect.left * scaleX).toInt(),
						Math.floor(previewRect.top * scaleY).toInt(),
						Math.floor(previewRect.right * scaleX).toInt(),
						Math.floor(previewRect.bottom * scaleY).toInt()
					)
				}
			}
		}

		/**
		 * 旋转Bitmap
		 */
		private fun rotateBitmap(bitmap: Bitmap, rotation: Number): Bitmap {
			val matrix = Matrix()

			// Only right angles rotate. Any other value returns the input bitmap itself, so
			// callers may get the same object back.
			when (rotation) {
				90 -> {
					matrix.postRotate(90f)
				}
				180 -> {
					matrix.postRotate(180f)
				}
				270 -> {
					matrix.postRotate(270f)
				}
				else -> {
					return bitmap // 不需要旋转
				}
			}

			// filter=true smooths resampled pixels, and the new bitmap takes the rotated size, so
			// 90 and 270 swap its width and height.
			return Bitmap.createBitmap(
				bitmap,
				0,
				0,
				bitmap.width,
				bitmap.height,
				matrix,
				true
			)
		}

		/**
		 * 确保矩形在图片边界内
		 */
		private fun ensureRectInBounds(rect: android.graphics.Rect, width: Number, height: Number): android.graphics.Rect {
			// Clamps each edge and keeps the rect at least 1 px wide and high. Example: (-5, 10,
			// 700, 500) in a 640×480 bitmap becomes (0, 10, 640, 480).
			val left = Math.max(0, Math.min(rect.left, width - 1))
			val top = Math.max(0, Math.min(rect.top, height - 1))
			val right = Math.max(left + 1, Math.min(rect.right, width))
			val bottom = Math.max(top + 1, Math.min(rect.bottom, height))

			return android.graphics.Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())
		}
	}

	private fun hideNavigation_statuBar() {
		//隐藏状态栏
		//定义全屏参数
		val flag: Int = WindowManager.LayoutParams.FLAG_FULLSCREEN
		//获得当前窗体对象
		val window: Window = getWindow()
		//设置当前窗体为全屏显示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// FLAG_FULLSCREEN hides the status bar for this window.
		window.setFlags(flag, flag)
	}

	override fun onBackPressed() {
		// Reports the cancel before super, which finishes the activity.
		defaultParams?.cancel?.invoke()
		super.onBackPressed()
	}

	/**
	 * Receives null for album pictures, so closing there does nothing.
	 */
	inner class OnCompleteListenerClass(imgProxy: ImageProxy?) : OnCompleteListener<List<Barcode>>{
		var imageProxy: ImageProxy? = imgProxy
		override fun onComplete(task: Task<List<Barcode>>) {
			// A frame the detector failed on is let go, so that the next frame comes.
			if (!task.isSuccessful) {
				imageProxy?.close()
			}
		}
	}

	/**
	 * Only logs. Closing the frame after a failure is left to OnCompleteListenerClass, which sees
	 * the same failed task.
	 */
	inner class OnFailureListenerClass() : OnFailureListener{
		override fun onFailure( e: Exception) {
			console.log("======", "onFailure---:"+e);
		}
	}

	/**
	 * Returns early in scan-box mode because overlay is null there. In portrait the sensor image
	 * lies sideways, so its width maps to the overlay height: an overlay of 1080×2200 and an image
	 * of 640×480 give scaleY 3.44 and scaleX 2.25.
	 */
	private fun initScale(imgW:Int,imgH: Int){
		if (defaultParams.scanBox  == true){
			return
		}
		if(isPortraitMode(this)){
			scaleY = overlay!!.getHeight().toFloat()/imgW
			scaleX = overlay!!.getWidth().toFloat()/imgH
		}else{
			scaleY = overlay!!.getHeight().toFloat()/imgH
			scaleX = overlay!!.getWidth().toFloat()/imgW
		}
	}
	/**
	 * Both start at 0, so translateRect gives zero-size rectangles until initScale has run;
	 * onSuccess calls it before translating.
	 */
	private var scaleX:Number = 0
	private var scaleY:Number = 0
	private fun translateX(x:Float):Float{
		return (x * scaleX).toFloat()
	}
	private fun translateY(y:Float):Float{
		return (y * scaleY).toFloat()
	}
	/**
	 * Maps a barcode box from image pixels to overlay pixels using the current scale.
	 */
	private fun translateRect(rect:android.graphics.Rect):RectF{
		return RectF(translateX(rect.left.toFloat()), translateY(rect.top.toFloat()),
		  translateX(rect.right.toFloat()), translateY(rect.bottom.toFloat()));

	}

	/**
	 * imgProxy is null when the result comes from an album picture, which sends the one-shot
	 * branch to reporting and finishing instead of capturing a still. w and h are the analyzed
	 * image size used for scaling.
	 */
	inner class OnSuccessListenerClass(imgProxy: ImageProxy?, w: Number, h: Number, activity: Activity) :
	  OnSuccessListener<List<Barcode>>{
		var imageProxy: ImageProxy? = imgProxy
		var img_w: Number = w
		var img_h: Number = h
		var host:Activity = activity

		override fun onSuccess(barCodes: List<Barcode>) {
			//识别成功
			//识别出结果，播放音频 及 震动手机
			if (barCodes.size > 0) {
				// Flags the result so taps are ignored. Any pending auto-zoom timer is cancelled
				// and its count reset, so a later empty result starts afresh.
				ivStatus = true
				isFinish = true
				if (Interval != null) {
					clearInterval(Interval!!) 
					Interval = null
					TimeoutNum = 0
				}

				//找到位置坐标等
				var rectArray = UTSArray<RectF>()
				initScale(img_w.toInt(), img_h.toInt())
				// In continuous mode every barcode is reported and the frame is not closed here.
				// After 800 ms the flags are cleared and ToastAndImageCloser runs.
				if(defaultParams.continuous == true){
					for (value in barCodes.indices) {
						if(defaultParams.scanBox == true){
							scanBoxOverlay?.getBarcodesInfo(barCodes[value],true)
						}else{
							overlay!!.getBarcodesInfo(barCodes[value],true)
						}
					}
					if(defaultParams?.showToast == true){
						toastIns = Toast.makeText(UTSAndroid.getAppContext() as Context, defaultParams.showToastText,
							Toast.LENGTH_SHORT)
						toastIns?.show()
					}
					
					// 连续扫码：延时后恢复识别
					setTimeout({
						isFinish = false
						ivStatus = false
						ToastAndImageCloser(this@MyMlkitScanActivity, this)()
					}, 800);
				}else{
					// Each bounding box is scaled into overlay coordinates using the factors
					// initScale just set from the analyzed image size.
					for (value in barCodes.indices) {
						val bounds = barCodes[value].getBoundingBox()
						rectArray.push(translateRect(android.graphics.Rect(bounds!!.left, bounds.top, bounds.right, bounds.bottom)))
					}
					if(imageProxy != null){
						if(defaultParams.scanBox == true){
							scanBoxOverlay?.addRect(rectArray,barCodes,host)
							scanBoxOverlay?.getBarcodesInfo(barCodes[0],false)
						}else{
							// Captures a still, which ImageCapturedCallback then shows in place of
							// the live preview, before drawing the boxes.
							takePhoto()
							overlay!!.addRect(rectArray,barCodes,host)
						}
					}else{
						if(defaultParams.scanBox == true){
							console.log("区域识别不支持相册图片识别")
						}else{
							overlay!!.closeOverly()
							overlay!!.getBarcodesInfo(barCodes[0],false)
						}
						// Album results end the scan: ActivityFinisher is scheduled 500 ms later.
						setTimeout(ActivityFinisher(this), 500);
					}
				}
				
				//播放声音
				val mp = MediaPlayer.create(UTSAndroid.getAppContext() as Context, R.raw.scan_audio)
				// Each MediaPlayer is released when playback ends, so repeated scans do not pile
				// up players.
				mp.setOnCompletionListener(MediaPlayer.OnCompletionListener { it.release() })
				mp.start()
				//震动
				openVibrator()
			} else {
				// Gives up after repeated empty results. Once the auto-zoom timer exists and
				// TimeoutNum reaches 20, the detector is closed, the timer stopped, the activity
				// finished and the error callback called.
				if(Interval  != null && TimeoutNum >= 20){
					detector?.close()
					clearInterval(Interval!!)
					Interval = null
					TimeoutNum = 0
					host.finish()
					defaultParams.error.invoke(ErrorCallbackValType("error","未识别到二维码！")  )
					return
				}
				// 设置定时器
				if(Interval == null){
					// 初始倍率
					val control = mCamera?.cameraControl
					// The timer starts only on the first empty result; AutoZoomAction counts its
					// ticks and zooms in step by step. A later successful result clears it.
					Interval = setInterval(AutoZoomAction(this@MyMlkitScanActivity, UTSArray(),
						1, control), 1000)
				}
				// Closing the empty frame lets CameraX deliver the next one; frames with barcodes
				// are not closed in this listener.
				imageProxy?.close()
			}
		}
	}
	/**
	 * Handles the album pick. The picture is decoded at full size and sent straight to the
	 * detector with rotation 0 and a null ImageProxy, so OnSuccessListenerClass takes its album
	 * branch.
	 */
	override fun onActivityResult(requestCode:Int, resultCode:Int,  data: Intent?) {
		super.onActivityResult(requestCode,resultCode,data)
		//判断请求码和结果码
		if (requestCode == PhotoAlbumListener.REQUEST_CODE && resultCode == RESULT_OK && data != null) {
			//获取图片的URI
			val imageUri = data.data
			if (imageUri != null) {
				try {
					// 将URI转换为Bitmap
					val inputStream = contentResolver.openInputStream(imageUri)
					val bitmap = inputStream.use { BitmapFactory.decodeStream(it) }
					// 识别相册图片中的条码
					val image = InputImage.fromBitmap(bitmap, 0)
					val task = detector?.process(image)
					
					task?.addOnSuccessListener(OnSuccessListenerClass(null,
						bitmap.width, bitmap.height,this))
						?.addOnFailureListener(OnFailureListenerClass())
						?.addOnCompleteListener(OnCompleteListenerClass(null))
				} catch ( e: FileNotFoundException) {
					e.printStackTrace()
				}
			}
		}
	}
	override fun onStart() {
		super.onStart()
		mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
	}
	override fun onResume() {
		super.onResume()
		mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
	}
	override fun onPause() {
		// Pause, stop and destroy are dispatched before super, while create, start and resume are
		// dispatched after it, so observers see downward events before the activity itself winds
		// down.
		mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
		super.onPause()
	}
	override fun onStop() {
		mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
		super.onStop()
	}
	override fun onDestroy() {
		// Reaching DESTROYED makes CameraX drop the use cases bound to this owner. unbindAll and
		// the detector close are each wrapped, so one failure does not skip the rest of the
		// teardown.
		mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
		super.onDestroy()
		try {
			cameraProvider?.unbindAll()
		} catch (e: Throwable) {
			console.error("unbindAll error:", e)
		}
		// Accepts no new analysis tasks but lets a running one finish.
		analysisExecutor.shutdown()
		try {
			detector?.let { 
				it.close()
				detector = null
			}
		} catch (e: Throwable) {
			console.error("detector close error:", e)
		}
		// Clearing the static reference makes getInstance and the zoom callback see no live
		// activity.
		weakActivity?.clear()
		weakActivity = null
		overlay?.closeOverly()
		scanBoxOverlay?.closeOverly()
		cameraProviderFuture = null
		overlay = null
		scanBoxOverlay = null
		ivStatus = false
	}

	// 闪光灯
	var lightOnText:String =  "轻触打开"
	var lightOffText:String =  "轻触关闭"
	/**
	 * Compared against 20 in onSuccess and reset to 0 whenever the auto-zoom timer is cleared.
	 */
	public var TimeoutNum: Number = 0
	public var toastIns: Toast? = null
	/**
	 * Id of the auto-zoom timer from setInterval, or null when none is running; the null is what
	 * lets the first empty result start one.
	 */
	public var Interval:Number? = null
	public var mCamera : Camera? = null
	public var mPreviewView : PreviewView? = null

	private fun takePhoto(){
		// Always the same file in the app-specific Pictures folder, so each capture overwrites the
		// previous one.
		val photoFile = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo.jpg")
		val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()

		// Only the non-scan-box branch of onSuccess calls this. The save callback runs on the main
		// thread because it touches views.
		imageCapture!!.takePicture(outputOptions, ContextCompat.getMainExecutor(this),
		  ImageCapturedCallback(photoFile))
	}
	private inner class  ImageCapturedCallback(imgFile: File) : ImageCapture.OnImageSavedCallback{
		var file: File = imgFile
		override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
			// 处理保存成功的情况
			if(ivPic != null) {// 设置图片到相应的View
				val bitmap = BitmapFactory.decodeFile(file.absolutePath)
				val displayRotation = windowManager.getDefaultDisplay().getRotation()
				// Adds the display rotation to the EXIF rotation. For example, EXIF 90 with the
				// display at ROTATION_90 (value 1) gives (90 + 90) % 360 = 180.
				val rotation = (getImageRotation(file) + displayRotation * 90)%360

				val metrics = DisplayMetrics()
				windowManager.getDefaultDisplay().getMetrics(metrics)
				val width = metrics.widthPixels
				val height = metrics.heightPixels
				val matrix = Matrix()
				matrix.postRotate(rotation.toFloat())
				val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
				// Freezes the screen on the captured still and hides the bottom bar, the
				// flashlight group and the album button.
				ivPic!!.setImageBitmap(rotatedBitmap)
				bottomLinearLayout?.visibility = View.GONE
				flashlightWrapLayout?.visibility = View.GONE
				// 隐藏相册
				footerAsml?.visibility = View.GONE
			}

			// Unbinding every use case stops preview and analysis, so no more frames reach the
			// detector. This runs even when ivPic is null.
			cameraProvider?.unbindAll()
		}

		override fun onError( exception: ImageCaptureException) {
			// 处理保存失败的情况
			console.log("======", "拍照失败=---:" + exception.imageCaptureError);
		}
		/**
		 * Maps the EXIF orientation tag to clockwise degrees; flipped or missing orientations
		 * count as 0.
		 */
		private fun getImageRotation(file: File):Int {
			val exifInterface = ExifInterface(file.absolutePath!!)
			val orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
				ExifInterface.ORIENTATION_NORMAL)

			return when (orientation) {
				ExifInterface.ORIENTATION_ROTATE_90 -> 90
				ExifInterface.ORIENTATION_ROTATE_180 -> 180
				ExifInterface.ORIENTATION_ROTATE_270 -> 270
				else -> 0
			}
		}
	}
	
	inner class  OnPriviewTouchListenerClass() : View.OnTouchListener {
		override fun onTouch(view:View, motionEvent: MotionEvent):Boolean {
			// Only the finger-down event acts, and returning true consumes every event.
			if (motionEvent.action == MotionEvent.ACTION_DOWN) {
				var x = motionEvent.x
				var y = motionEvent.y
				// Taps are ignored after a result, and in scan-box mode, where overlay is null.
				if(isFinish){
					return true
				}
				if(defaultParams.scanBox == true){
					return true
				}
				overlay?.startFocusAnimation(x,y)
				// Get the MeteringPointFactory from PreviewView
				val factory = mPreviewView?.getMeteringPointFactory()
				// Create a MeteringPoint from the tap coordinates
				val point = factory?.createPoint(motionEvent.getX(), motionEvent.getY())

				val cameraControl = mCamera?.cameraControl
				// Index 0 resets exposure compensation to neutral, and only autofocus is requested
				// at the tapped point.
				cameraControl?.setExposureCompensationIndex(0)
				// Create a MeteringAction from the MeteringPoint, you can configure it to specify the metering mode
				val action = FocusMeteringAction.Builder(point!!, FocusMeteringAction.FLAG_AF).build()
				// Trigger the focus and metering. The method returns a ListenableFuture since the operation
				// is asynchronous. You can use it get notified when the focus is successful or if it fails.
				cameraControl?.startFocusAndMetering(action)

				// Each tap also zooms in by 0.1 (1.0 → 1.1 → 1.2). CameraX rejects ratios outside
				// the camera's range and leaves the zoom unchanged.
				val zoomRatio = mCamera?.cameraInfo?.zoomState?.value?.zoomRatio
				cameraControl?.setZoomRatio((zoomRatio!! + 0.1).toFloat()) //缩放

			}
			return true
		}
		
	}

	/**
	 * Reads the current resource configuration, so the answer reflects the orientation at call
	 * time.
	 */
	private fun isPortraitMode( context: Context):Boolean{
		val configuration = context.resources.configuration
		return configuration.orientation == Configuration.ORIENTATION_PORTRAIT
	}
}
