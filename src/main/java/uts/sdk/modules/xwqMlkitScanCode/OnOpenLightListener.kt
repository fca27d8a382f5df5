/*
 * A callback run when the flashlight button is tapped.
 */
package uts.sdk.modules.xwqMlkitScanCode

interface OnOpenLightListener {
	fun onOpenLight()
}
