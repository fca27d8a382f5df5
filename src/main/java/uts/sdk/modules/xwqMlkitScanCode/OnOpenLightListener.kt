package uts.sdk.modules.xwqMlkitScanCode

interface OnOpenLightListener {
	fun OnOpenLight()
}
