/*
 * Launches a barcode-scanning activity and keeps its settings in one shared, mutable defaultParams
 * object. openCamera copies each non-null caller value into defaultParams, checks that the scan
 * activity can be resolved, asks for the camera permission, and then posts IntentRunable to the UI
 * thread. IntentRunable serializes defaultParams to JSON and passes it to the activity as the
 * "config" extra. Because defaultParams is shared, values from one call stay for later calls
 * unless a later call overwrites them. openCameraByJs wraps a JSON-object parameter type for
 * openCamera, and closeCamera finishes the running scan activity.
 */
package uts.sdk.modules.xwqMlkitScanCode

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.widget.Toast

import com.google.mlkit.vision.barcode.common.Barcode

import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts._uA
import io.dcloud.uts.console

/**
 * Starting state that openCamera overwrites field by field. These callbacks only log until a
 * caller supplies its own.
 */
var defaultParams: InitParamsType = InitParamsType(
    false,
    "识别成功",
    "BACK",
    false,
    false,
    true,
    true,
    "",
    "",
    "",
    "",
    styleFollowIos = false,
    scanBox = true,
    scanBoxTitle = "将码放入取景框，即可自动扫描",
    scanBoxTitleColor = "#ffffffff",
    scanBoxTitleSize = 16,
    scanBoxHeight = 200,
    success = fun(kVal: CallbackValType) {
        console.log("**********识别成功**********", kVal)
    },
    error = fun(kVal: ErrorCallbackValType) {
        console.log("*********识别不到二维码*********", kVal)
    },
    cancel = fun() {
        console.log("***********取消扫码**********")
    }
)
/**
 * Maps each ML Kit format constant to itself.
 */
val barCodeFomat: Map<Number, Number> = Map<Number, Number>().apply {
    set(Barcode.FORMAT_QR_CODE, Barcode.FORMAT_QR_CODE)
    set(Barcode.FORMAT_ITF, Barcode.FORMAT_ITF)
    set(Barcode.FORMAT_CODE_128, Barcode.FORMAT_CODE_128)
    set(Barcode.FORMAT_CODE_39, Barcode.FORMAT_CODE_39)
    set(Barcode.FORMAT_CODE_93, Barcode.FORMAT_CODE_93)
    set(Barcode.FORMAT_CODABAR, Barcode.FORMAT_CODABAR)
    set(Barcode.FORMAT_EAN_13, Barcode.FORMAT_EAN_13)
    set(Barcode.FORMAT_EAN_8, Barcode.FORMAT_EAN_8)
    set(Barcode.FORMAT_UPC_A, Barcode.FORMAT_UPC_A)
    set(Barcode.FORMAT_UPC_E, Barcode.FORMAT_UPC_E)
    set(Barcode.FORMAT_PDF417, Barcode.FORMAT_PDF417)
    set(Barcode.FORMAT_DATA_MATRIX, Barcode.FORMAT_DATA_MATRIX)
    set(Barcode.FORMAT_AZTEC, Barcode.FORMAT_AZTEC)
}
/**
 * runBlock1 holds the result of set, which also adds FORMAT_ALL_FORMATS as a key.
 */
val runBlock1 = barCodeFomat.set(Barcode.FORMAT_ALL_FORMATS, Barcode.FORMAT_ALL_FORMATS)
var formatTypeDefault: Number = Barcode.FORMAT_ALL_FORMATS

/**
 * Turns the permission request's two callbacks into one Perssion result.
 */
fun getSystemPermission(perssionList: UTSArray<String>, callback: (resuult: Perssion) -> Unit) {
    UTSAndroid.requestSystemPermission(
        UTSAndroid.getUniActivity()!!,
        perssionList,
        { allRight: Boolean, grantedList: UTSArray<String> ->
            if (allRight) {
                val tmp = UTSArray<String>()
                // On a full grant, the second argument is an empty array and the third is the
                // requested list.
                callback(Perssion(true, tmp, perssionList))
            } else {
                // Keeps the requested names missing from grantedList. For example, requesting
                // [CAMERA, X] with only X granted gives [CAMERA].
                val deniedList: UTSArray<String> = perssionList.filter{ name: String, _ -> !grantedList.includes(name) }
                callback(Perssion(false, deniedList, grantedList))
            }
        },
        { doNotAskAgain: Boolean, grantedList: UTSArray<String> ->
            console.log("doNotAskAgain===", doNotAskAgain)
            if (doNotAskAgain) {
                // When the user refused for good, grantedList goes in the second position and an
                // empty array in the third.
                callback(Perssion(false, grantedList, UTSArray()))
            } else {
                // In this branch the callback runs only when every requested name appears as
                // granted. Otherwise nothing is reported.
                if (grantedList.length == perssionList.length) {
                    callback(Perssion(false, grantedList, UTSArray()))
                }
            }
        }
    )
}

/**
 * Resolves with whatever getSystemPermission reports. The reject handle is not used.
 */
fun initPerssion(kVal: UTSArray<String>): UTSPromise<Perssion> {
    return UTSPromise<Perssion>{resolve, reject ->
        getSystemPermission(kVal, fun(res:Perssion) {
            resolve(res)
        })
    }
}
fun openVibrator (){
	val vibratorService: Vibrator = UTSAndroid.getAppContext()!!.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
	// Vibrates once for 200 ms at the device's default amplitude.
	vibratorService.vibrate(VibrationEffect.createOneShot(200,VibrationEffect.DEFAULT_AMPLITUDE))
}
fun openCamera( paramas: InitParamsType ) {
    // The keys come from a JSON round trip of the caller's object, but the values are read from
    // paramas itself. Any key whose value is null keeps the earlier value in defaultParams.
    val param = JSON.parse(JSON.stringify(paramas)) as UTSJSONObject
    for (key in UTSJSONObject.keys(param)) {
        if (paramas[key] != null) {
            defaultParams[key] = paramas[key]!!
        }
        
    }
    // The callbacks are assigned here, outside the key loop.
    if (paramas.success != null) {
        defaultParams.success = paramas.success
    }
    if (paramas.error != null) {
        defaultParams.error = paramas.error
    }
    if (paramas.cancel != null) {
        defaultParams.cancel = paramas.cancel
    }
    // The scan activity is only registered in a custom base build
    fun hasActivity(): Boolean {
        try {
            val pm: PackageManager = UTSAndroid.getUniActivity()!!.getPackageManager()
            val intent = Intent(UTSAndroid.getUniActivity(), MyMlkitScanActivity().javaClass)
            // An empty result means the activity class cannot be resolved, so the method returns
            // false. Any exception also counts as false.
            val activities = pm.queryIntentActivities(intent, 0)
            return activities.size != 0
        }
        catch(e: Throwable){
            console.log(e)
            return false
        }
    }
    if (!hasActivity()) {
        // Shows a toast and returns without calling success, error or cancel.
        Toast.makeText(UTSAndroid.getAppContext()!!, "请打自定义基座后再运行", Toast.LENGTH_SHORT).show()
        return
    }
    val perssion = arrayOf(
        Manifest.permission.CAMERA
    )
    // A failed check calls openCamera again with the same parameters, which asks for the camera
    // again, as long as the system still shows its dialog; a refusal for good ends here.
    initPerssion(_uA(*perssion)).then(fun(res:Perssion){
        if(res.isPass == true){
            // Starting the activity is posted to the UI thread because this code runs in a
            // permission callback.
            UTSAndroid.getUniActivity()!!.runOnUiThread(IntentRunable())
        }else if(UTSAndroid.getUniActivity()!!.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)){
            openCamera(paramas)
        }
    })
}

fun closeCamera(){
    try{
        // A null instance means no scan screen is open, so nothing happens. Errors from finish are
        // only logged.
        val activity = MyMlkitScanActivity.getInstance()
        if(activity != null){
            activity.finish()
        }
    }catch(e: Throwable){
        console.log("close scanView fail: ",e)
    }
}

fun openCameraByJs(paramas: InitParamsTypeJSONObject){
    // Wraps the JSON object's callbacks so they match InitParamsType's function types. cancel is
    // optional and is skipped when absent.
    fun success (value : CallbackValType){
        paramas.success.invoke(value)
    }
    fun error(value: ErrorCallbackValType) {
        paramas.error.invoke(value)
    }
    fun cancel() {
        paramas.cancel?.invoke()
    }
    // These arguments are positional, so their order must match InitParamsType's constructor.
    // formatsVal is passed twelfth here, while defaultParams leaves it to its default.
    openCamera(InitParamsType(
        paramas.showToast,
        paramas.showToastText,
        paramas.cameraType,
        paramas.continuous,
        paramas.autoZoom,
        paramas.showPhotoAlbum,
        paramas.showLamplight,
        paramas.markeTitle,
        paramas.lightOnText,
        paramas.lightOffText,
        paramas.photoText,
        paramas.formatsVal,
        paramas.styleFollowIos,
        paramas.scanBox,
        paramas.scanBoxTitle,
        paramas.scanBoxTitleColor,
        paramas.scanBoxTitleSize,
        paramas.scanBoxHeight,
        ::success,
        ::error,
        ::cancel
    ))
}

fun closeCameraByJs(){
    closeCamera()
}

class IntentRunable: Runnable{
    override fun run() {
            // Reads defaultParams when the runnable runs, so the intent carries whatever
            // openCamera merged last.
            var intent = Intent(UTSAndroid.getUniActivity(), MyMlkitScanActivity::class.java)
            intent.putExtra("config", JSON.stringify(defaultParams))
            // If no activity is available, no intent is started.
            UTSAndroid.getUniActivity()?.startActivity(intent)
    }
}
