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
import androidx.camera.lifecycle.ProcessCameraProvider
import io.dcloud.uts.console
import kotlin.jvm.internal.Ref

/**
 * Sets up the camera use cases, binds them to the activity and wires up the flashlight button.
 */
open class CameraSetup(open val activityRef: Ref.ObjectRef<MyMlkitScanActivity>, open val cameraList: Ref.ObjectRef<Array<String>>, open val cameraManager: Ref.ObjectRef<CameraManager>, open val imageAnalysis: Ref.ObjectRef<ImageAnalysis>, open val owner: MyMlkitScanActivity): Runnable {

	@Suppress("USELESS_CAST")
	override fun run() {
		try {
			// get() blocks until the provider is ready; any failure in this method is only logged.
			this.activityRef.element.cameraProvider = this.activityRef.element.cameraProviderFuture?.get() as ProcessCameraProvider?;
			// Rational(3, 4).toInt() truncates to 0, the value CameraX uses for a 4:3 aspect
			// ratio.
			this.activityRef.element.preview = Preview.Builder().setTargetAspectRatio(Rational(3, 4).toInt()).build();
			this.activityRef.element.imageCapture = ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build();
			this.activityRef.element.preview?.setSurfaceProvider(this.activityRef.element.mPreviewView?.surfaceProvider);
			var lensFacing = CameraSelector.LENS_FACING_BACK;
			if (this.cameraList.element.size == 1) {
				// CameraCharacteristics and CameraSelector use the same front and back values, so
				// this value can go to requireLensFacing.
				lensFacing = this.cameraManager.element.getCameraCharacteristics(this.cameraList.element[0]).get(CameraCharacteristics.LENS_FACING) as Int;
			}
			// The lens of the only camera is used only when a camera type is given
			if (defaultParams.cameraType == null || this.cameraList.element.size != 1) {
				// With no camera type, this is always the back lens.
				lensFacing = if (defaultParams.cameraType == "FRONT") {
					CameraCharacteristics.LENS_FACING_FRONT;
				} else {
					CameraCharacteristics.LENS_FACING_BACK;
				}
			}
			val selector: CameraSelector = CameraSelector.Builder().requireLensFacing(lensFacing).build();
			// Unbinds everything first, so a second run does not bind use cases that are still
			// bound.
			this.activityRef.element.cameraProvider?.unbindAll();
			// The activity is the lifecycle owner, so the camera follows the activity's lifecycle.
			this.activityRef.element.mCameraInfo = this.activityRef.element.cameraProvider?.bindToLifecycle(this.activityRef.element, selector, this.activityRef.element.imageCapture as ImageCapture, this.imageAnalysis.element, this.activityRef.element.preview as Preview);
			// Read once here; the auto zoom limit compares against half of this value.
			this.activityRef.element.maxZoomRatio = this.activityRef.element.mCameraInfo?.cameraInfo?.zoomState?.value?.getMaxZoomRatio() as Float;
			if (this.activityRef.element.mPreviewView != null) {
				this.activityRef.element.mPreviewView?.setOnTouchListener(this.owner.OnPriviewTouchListenerClass());
			}
			var flashTv: TextView = this.activityRef.element.findViewById<TextView>(io.dcloud.uni_modules.xwq_mlkit_scan_code.R.id.text_flashlight);
			flashTv.setText(this.activityRef.element.lightOnText);
			var img_flashlight: ImageView? = this.activityRef.element.findViewById<ImageView>(io.dcloud.uni_modules.xwq_mlkit_scan_code.R.id.flashlight);
			val listener: OpenLightListener = OpenLightListener(this.activityRef.element);
			listener.setOnOpenLightListener(object: OnOpenLightListener {
				override fun onOpenLight() {
					// Flips the state first; the label then shows the action of the next tap.
					this@CameraSetup.activityRef.element.isFlashlightOn = !this@CameraSetup.activityRef.element.isFlashlightOn;
					if (this@CameraSetup.activityRef.element.isFlashlightOn) {
						// The iOS style or the scan box uses the flashlight_on/off icons;
						// otherwise light_open/close.
						if (defaultParams.styleFollowIos != null && defaultParams.styleFollowIos as Boolean == true || defaultParams.scanBox != null && defaultParams.scanBox as Boolean == true) {
							img_flashlight?.setImageResource(io.dcloud.uni_modules.xwq_mlkit_scan_code.R.drawable.flashlight_on);
						} else {
							img_flashlight?.setImageResource(io.dcloud.uni_modules.xwq_mlkit_scan_code.R.drawable.light_open);
						}
						this@CameraSetup.activityRef.element.mCameraInfo?.cameraControl?.enableTorch(true);
						flashTv.setText(this@CameraSetup.activityRef.element.lightOffText);
					} else {
						if (defaultParams.styleFollowIos != null && defaultParams.styleFollowIos as Boolean == true || defaultParams.scanBox != null && defaultParams.scanBox as Boolean == true) {
							img_flashlight?.setImageResource(io.dcloud.uni_modules.xwq_mlkit_scan_code.R.drawable.flashlight_off);
						} else {
							img_flashlight?.setImageResource(io.dcloud.uni_modules.xwq_mlkit_scan_code.R.drawable.light_close);
						}
						this@CameraSetup.activityRef.element.mCameraInfo?.cameraControl?.enableTorch(false);
						flashTv.setText(this@CameraSetup.activityRef.element.lightOnText);
					}
				}
			});
			img_flashlight?.setOnClickListener(listener);
			// Photo text is applied only when it is non-empty and the album is shown.
			if (defaultParams.photoText != null && defaultParams.photoText as String != "" && defaultParams.showPhotoAlbum == true) {
				val textView = this.activityRef.element.findViewById<TextView>(io.dcloud.uni_modules.xwq_mlkit_scan_code.R.id.text_asml);
				if (textView != null) {
					textView.setText(defaultParams.photoText as String);
				}
			}
			// Only an explicit false hides the whole parent layout, not just the icon.
			if (defaultParams.showLamplight != null && defaultParams.showLamplight as Boolean == false) {
				(img_flashlight?.getParent() as LinearLayout).setVisibility(View.GONE);
			}
		} catch (e: Throwable) {
			// On failure the camera may stay unbound; the error is only logged.
			console.log(e);
		}
	}
}
