package uts.sdk.modules.xwqMlkitScanCode

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * The scan options in the order openCameraByJs passes them. A null field is one the caller left
 * out; openCamera copies only the non-null fields into defaultParams.
 */
open class InitParamsType(
	var showToast: Boolean? = null,
	var showToastText: String? = null,
	var cameraType: String? = null,
	var continuous: Boolean? = null,
	var autoZoom: Boolean? = null,
	var showPhotoAlbum: Boolean? = null,
	var showLamplight: Boolean? = null,
	var markeTitle: String? = null,
	var lightOnText: String? = null,
	var lightOffText: String? = null,
	var photoText: String? = null,
	var formatsVal: Number? = null,
	var styleFollowIos: Boolean? = null,
	var scanBox: Boolean? = null,
	var scanBoxTitle: String? = null,
	var scanBoxTitleColor: String? = null,
	var scanBoxTitleSize: Number? = null,
	var scanBoxHeight: Number? = null,
	var success: (kVal: CallbackValType) -> Unit,
	var error: (kVal: ErrorCallbackValType) -> Unit,
	var cancel: (() -> Unit)? = null
) : UTSObject()

/**
 * The options object the host passes to openCameraByJs: the same fields.
 */
typealias InitParamsTypeJSONObject = InitParamsType

/**
 * A result: its type ("text", "url", "wifi", ...) and the values read from the code.
 */
open class CallbackValType(var type: String, var data: OptionType) : UTSObject()

open class ErrorCallbackValType(var type: String, var msg: String) : UTSObject()

open class OptionType(
	var text: String? = null,
	var url: String? = null,
	var ssid: String? = null,
	var password: String? = null,
	var phone: String? = null,
	var address: String? = null
) : UTSObject()

/**
 * The answer to a permission request: whether all were granted, and the two name lists.
 */
open class Perssion(var isPass: Boolean, var deniedList: UTSArray<String>, var grantedList: UTSArray<String>) : UTSObject()

/**
 * The centre of a marker drawn on a result.
 */
open class CicleType(var cx: Float, var cy: Float) : UTSObject()

/**
 * One pass of the scan line: stroke width, blur radius and alpha.
 */
open class Paints(var width: Float, var blur: Float, var alpha: Number) : UTSObject()

/**
 * The options that openCamera merged, read by the views when a result is reported. It lives
 * outside Index.kt, whose defaultParams getter has the same JVM name.
 */
fun getDefaultParams(): InitParamsType? {
	return defaultParams
}
