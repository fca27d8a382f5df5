/*
 * Callable, run once per tick, that counts ticks on the activity and, when auto zoom applies,
 * doubles the camera zoom every third tick, recording each applied ratio in the shared list.
 */
package uts.sdk.modules.xwqMlkitScanCode

import androidx.camera.core.CameraControl
import io.dcloud.uts.UTSArray
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.rem
import io.dcloud.uts.times

internal open class AutoZoomAction(open val activity: MyMlkitScanActivity, open val zoomValList: UTSArray<Number>, open var addZoomVal: Number, open val cameraControl: CameraControl?): () -> Unit {

	override fun invoke() {
		this.tick();
	}

	fun tick() {
		// The tick is counted before any early return, so ticks skipped by a scan box still
		// advance the cycle.
		this.activity.TimeoutNum = this.activity.TimeoutNum.plus(1);
		if (defaultParams.scanBox != null && defaultParams.scanBox as Boolean) {
			return;
		}
		// Zoom in step by step only when auto zoom is on and continuous scanning is off
		if (defaultParams.autoZoom != null && defaultParams.autoZoom as Boolean && defaultParams.continuous != null && !(defaultParams.continuous as Boolean)) {
			// Zooming stops once the current ratio reaches half of the maxZoomRatio stored on the
			// activity by camera setup.
			if (this.activity.mCamera?.cameraInfo?.zoomState?.value?.zoomRatio as Float >= this.activity.maxZoomRatio / 2) {
				return;
			}
			// The list caps the steps: once it holds three values, no further zoom is applied.
			if (numberEquals(this.zoomValList.length, 3)) {
				return;
			}
			// Doubling happens only when the count is a multiple of three. For example, with
			// addZoomVal 1, ticks 3, 6 and 9 apply ratios 2, 4 and 8.
			if (numberEquals(this.activity.TimeoutNum.rem(3), 0)) {
				this.addZoomVal = this.addZoomVal.times(2);
				this.zoomValList.push(this.addZoomVal);
				this.cameraControl?.setZoomRatio(this.addZoomVal.toFloat());
			}
		}
	}
}
