/*
 * Runnable that, once the camera provider future is ready, builds preview and capture use cases,
 * picks a lens and binds them with the given image analysis to the activity's lifecycle. It stores
 * the provider, camera and maximum zoom ratio on the activity, where auto zoom reads them. It then
 * wires the flashlight button, whose listener toggles the activity's isFlashlightOn flag, the
 * torch, the icon and the label. Finally it applies the photo label and the lamplight visibility
 * from defaultParams.
 */
package uts.sdk.modules.xwqMlkitScanCode

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Rational
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import io.dcloud.uni_modules.xwq_mlkit_scan_code.R
import io.dcloud.uts.console

open class CameraSetup(open val activity: MyMlkitScanActivity, open val cameraList: Array<String>, open val cameraManager: CameraManager, open val imageAnalysis: ImageAnalysis): Runnable {

	override fun run() {
		try {
			// get() blocks until the future completes and throws if it failed, which sends control
			// to the catch.
			this.activity.cameraProvider = this.activity.cameraProviderFuture?.get();
			this.activity.preview = Preview.Builder().setTargetAspectRatio(Rational(3, 4).toInt()).build();
			this.activity.imageCapture = ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build();
			this.activity.preview?.setSurfaceProvider(this.activity.mPreviewView?.surfaceProvider);
			var lensFacing = CameraSelector.LENS_FACING_BACK;
			// With exactly one camera, its reported lens facing is the starting choice; otherwise
			// back is the default.
			if (this.cameraList.size == 1) {
				lensFacing = this.cameraManager.getCameraCharacteristics(this.cameraList[0]).get(CameraCharacteristics.LENS_FACING) as Int;
			}
			// The lens of the only camera is used only when a camera type is given
			if (defaultParams.cameraType == null || this.cameraList.size != 1) {
				// For example, two cameras with cameraType "FRONT" give the front lens, while any
				// other type, or none, gives the back lens.
				lensFacing = if (defaultParams.cameraType == "FRONT") {
					CameraCharacteristics.LENS_FACING_FRONT;
				} else {
					CameraCharacteristics.LENS_FACING_BACK;
				}
			}
			val selector: CameraSelector = CameraSelector.Builder().requireLensFacing(lensFacing).build();
			// Unbinding first makes a rerun replace the bound use cases instead of adding to them.
			this.activity.cameraProvider?.unbindAll();
			// The activity is the lifecycle owner, so the bound camera follows its start and stop.
			this.activity.mCamera = this.activity.cameraProvider?.bindToLifecycle(this.activity, selector, this.activity.imageCapture as ImageCapture, this.imageAnalysis, this.activity.preview as Preview);
			// Auto zoom stops at half of this ratio.
			this.activity.maxZoomRatio = this.activity.mCamera?.cameraInfo?.zoomState?.value?.getMaxZoomRatio() as Float;
			if (this.activity.mPreviewView != null) {
				this.activity.mPreviewView?.setOnTouchListener(this.activity.OnPriviewTouchListenerClass());
			}
			// The label shows lightOnText while the torch is off and lightOffText while it is on.
			var flashTv: TextView = this.activity.findViewById<TextView>(R.id.text_flashlight);
			flashTv.setText(this.activity.lightOnText);
			var img_flashlight: ImageView? = this.activity.findViewById<ImageView>(R.id.flashlight);
			val listener: OpenLightListener = OpenLightListener(this.activity);
			listener.setOnOpenLightListener(object: OnOpenLightListener {
				override fun onOpenLight() {
					// The flag is flipped first, so the branches below act on the new state.
					this@CameraSetup.activity.isFlashlightOn = !this@CameraSetup.activity.isFlashlightOn;
					if (this@CameraSetup.activity.isFlashlightOn) {
						// iOS-style and scan-box layouts use the flashlight_on and flashlight_off
						// icons; other layouts use light_open and light_close.
						if (defaultParams.styleFollowIos != null && defaultParams.styleFollowIos as Boolean == true || defaultParams.scanBox != null && defaultParams.scanBox as Boolean == true) {
							img_flashlight?.setImageResource(R.drawable.flashlight_on);
						} else {
							img_flashlight?.setImageResource(R.drawable.light_open);
						}
						this@CameraSetup.activity.mCamera?.cameraControl?.enableTorch(true);
						flashTv.setText(this@CameraSetup.activity.lightOffText);
					} else {
						if (defaultParams.styleFollowIos != null && defaultParams.styleFollowIos as Boolean == true || defaultParams.scanBox != null && defaultParams.scanBox as Boolean == true) {
							img_flashlight?.setImageResource(R.drawable.flashlight_off);
						} else {
							img_flashlight?.setImageResource(R.drawable.light_close);
						}
						this@CameraSetup.activity.mCamera?.cameraControl?.enableTorch(false);
						flashTv.setText(this@CameraSetup.activity.lightOnText);
					}
				}
			});
			img_flashlight?.setOnClickListener(listener);
			// The photo label is replaced only when the text is non-empty and the album is shown.
			if (defaultParams.photoText != null && defaultParams.photoText as String != "" && defaultParams.showPhotoAlbum == true) {
				val textView = this.activity.findViewById<TextView>(R.id.text_asml);
				if (textView != null) {
					textView.setText(defaultParams.photoText as String);
				}
			}
			// Only an explicit false hides the icon's parent layout; null or true leaves it
			// visible.
			if (defaultParams.showLamplight != null && defaultParams.showLamplight as Boolean == false) {
				(img_flashlight?.getParent() as LinearLayout).setVisibility(View.GONE);
			}
		} catch (e: Throwable) {
			// Errors are only logged, and steps after the failing one, such as the flashlight
			// wiring, are skipped.
			console.log(e);
		}
	}
}
