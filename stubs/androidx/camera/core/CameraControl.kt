/* Stand-in for the CameraX library, written for this module: frames come from a picture file. */
package androidx.camera.core

private const val MIN_ZOOM = 1f
private const val MAX_ZOOM = 8f

/** Sets the zoom (clamped to 1..8; linear zoom maps 0..1 onto that) and torch that [CameraInfo] reports. */
class CameraControl internal constructor(private val info: CameraInfo) {
	fun setZoomRatio(ratio: Float) { info.zoomState.value = ZoomState(ratio.coerceIn(MIN_ZOOM, MAX_ZOOM)) }
	fun setLinearZoom(linearZoom: Float) = setZoomRatio(MIN_ZOOM + linearZoom.coerceIn(0f, 1f) * (MAX_ZOOM - MIN_ZOOM))
	fun enableTorch(torch: Boolean) { info.torchState.value = if (torch) TorchState.ON else TorchState.OFF }
	fun setExposureCompensationIndex(value: Int) {}
	fun startFocusAndMetering(action: FocusMeteringAction) {}
}

class CameraInfo internal constructor(val lensFacing: Int) {
	val zoomState = ValueHolder(ZoomState(MIN_ZOOM))
	val torchState = ValueHolder(TorchState.OFF)
}

class ZoomState internal constructor(val zoomRatio: Float) {
	fun getMaxZoomRatio() = MAX_ZOOM
}

object TorchState {
	const val OFF = 0
	const val ON = 1
}

/** Holds the current [value] where CameraX has a LiveData. */
class ValueHolder<T> internal constructor(value: T) {
	@Volatile var value = value
		internal set
}

class FocusMeteringAction private constructor() {
	class Builder(point: MeteringPoint, flags: Int) {
		fun build() = FocusMeteringAction()
	}

	companion object {
		const val FLAG_AF = 1
	}
}

class MeteringPoint

fun interface MeteringPointFactory {
	fun createPoint(x: Float, y: Float): MeteringPoint
}
