/*
 * Draws a scanner overlay on top of a camera view and turns a chosen barcode into a result. Until
 * addRect is called, onDraw sweeps a glowing green line up and down. A ValueAnimator drives the
 * line by writing moveY and invalidating the view. addRect stops the line and hands over result
 * rectangles and barcodes. onDraw then draws a tappable marker at each rectangle and records its
 * centre in circleInfo, which onTouchEvent uses to map a tap back to a barcode by index.
 * getBarcodesInfo sends the barcode's data to a success callback or a toast, then finishes the
 * host activity. Separately, startFocusAnimation draws a shrinking focus box at a given point.
 */
package uts.sdk.modules.xwqMlkitScanCode

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.google.mlkit.vision.barcode.common.Barcode

import io.dcloud.uni_modules.xwq_mlkit_scan_code.R
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.setTimeout

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

open class  ScanOverlay : View {

	/**
	 * Read by onDraw: while true, the rounded box in mFocusRect is drawn. startFocusAnimation sets
	 * it, and it is cleared 600 ms after that animation ends.
	 */
	var mIsFocusing: Boolean = false
	private val ctx:Context

	/**
	 * Property initialisers, including the four paints below, run before this body, so the paints
	 * already exist when they are styled here.
	 */
	constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {

		ctx = context
		paint.style = Paint.Style.FILL
		paint.color = ContextCompat.getColor(context, R.color.colorWhite)
		paint.strokeWidth = 3f
		//设置扇形颜色
		paint2.style = Paint.Style.FILL
		paint2.color = ContextCompat.getColor(context, R.color.colorAccent)
		paint2.strokeWidth = 3f
		//设置线颜色
		paint3.style = Paint.Style.FILL
		paint3.color = ContextCompat.getColor(context, R.color.colorWhite)
		paint3.strokeWidth = 2f

		mFocusPaint.color = Color.YELLOW
		mFocusPaint.style = Paint.Style.STROKE
		mFocusPaint.strokeWidth = 3F
		mFocusPaint.isAntiAlias = true;
	}
	private var animator: ValueAnimator? = null
	/**
	 * Activity that getBarcodesInfo finishes after a result is handled; closeOverly clears it.
	 */
	private var host: Activity? = null;
	/**
	 * One box per barcode; while null, onDraw draws no markers. Box i must match barCodes[i],
	 * because a tapped marker is mapped back to a barcode by the same index.
	 */
	private var resultRect: UTSArray<RectF>? = null;

	private  var barCodes:List<Barcode>? = null;

	private var bitmap: Bitmap? = null

	private val paint = Paint(Paint.ANTI_ALIAS_FLAG) // 圆圈
	private val paint2 = Paint(Paint.ANTI_ALIAS_FLAG) // 小圆点
	private val paint3 = Paint(Paint.ANTI_ALIAS_FLAG) // 四个小折线
	private var showLine: Boolean = true;
	/**
	 * Keeps the single-result report from firing on every redraw; addRect resets it for each new
	 * result set.
	 */
	private var resultReported: Boolean = false;

	private var floatYFraction: Number = 3

	/**
	 * Outer marker radius, which is also the tap hit radius in onTouchEvent; cNRadius is the inner
	 * disc.
	 */
	private var cRadius: Float = 50f
	private var cNRadius: Float = 40f

	/**
	 * Marker centre per result index, rewritten on every draw and read by onTouchEvent.
	 */
	private var circleInfo:Map<Number, CicleType> = Map()

	// 对焦框区域
	private var mFocusRect = Rect()
	// 对焦动画 Paint
	private var mFocusPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
	// 对焦动画 ValueAnimator
	private var mFocusAnimator: ValueAnimator?=null
	// 对焦框尺寸
	private var mFocusSize = 150
	private var mFocusRadius = 10f

	/**
	 * moveY is the animator's current offset below topPoint; topPoint and bottomPoint fix the
	 * sweep range when the animator is first built.
	 */
	private var moveY:Float = 0F;
	private var topPoint:Float = 0F;
	private var bottomPoint:Float = 0F;

	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)
		if(this.resultRect !== null) {
			var index: Number = 0
			while (index < this.resultRect!!.length) {
				val rect = this.resultRect!![index]
				val rectX = rect.left
				// The marker centre is the box centre shifted left by cRadius/2 (25 px). For
				// example, a box from (400,700) to (700,900) gives cx 550, cy 800 and a marker at
				// (525,800).
				val cx = rectX + (rect.right - rect.left) / 2
				val cy =
					rect.top + (rect.bottom - rect.top) / 2
				// Stored before drawing, so taps are tested against exactly the centre drawn here.
				circleInfo[index] = CicleType(cx - (cRadius / 2),cy)
				// A white disc of radius 50 is drawn under an accent disc of radius 40, leaving a
				// 10 px white ring.
				canvas.drawCircle(
					cx - (cRadius / 2),
					cy,
					cRadius,
					paint
				)
				canvas.drawCircle(
					cx - (cRadius / 2),
					cy,
					cNRadius,
					paint2
				)
				// Filled right-pointing arrow: first a 20×20 square left of the marker centre,
				// spanning cy-10 to cy+10.
				val path = Path()
				path.moveTo(cx - (cRadius / 2) - 20, cy - 10)
				path.lineTo(cx - (cRadius / 2), cy - 10)
				path.lineTo(cx - (cRadius / 2), cy - 10 + 20)
				path.lineTo(cx - (cRadius / 2) - 20, cy - 10 + 20)
				path.lineTo(cx - (cRadius / 2) - 20, cy - 10)


				// 上右
				path.moveTo(cx - (cRadius / 2), cy - 10)
				path.lineTo((cx - (cRadius / 2)), cy - 10 - 10)
				path.lineTo(cx - (cRadius / 2) + 20, cy - 10 + 10)
				path.lineTo((cx - (cRadius / 2)), cy - 10 + 10 + 10 + 10)
				path.lineTo((cx - (cRadius / 2)), cy - 10 + 10 + 10)


				path.close()
				canvas.drawPath(path,paint3)
				index++
		    }
			// With exactly one result, the first barcode is reported 500 ms after the first drawing,
			// without waiting for a tap; later redraws do not report it again. With several results,
			// the prompt text is drawn and the choice is left to onTouchEvent.
			if(numberEquals(this.resultRect!!.length, 1)) {
				if(!this.resultReported) {
					this.resultReported = true
					setTimeout({
						// Assumes barCodes holds at least one element whenever exactly one
						// rectangle was passed.
						val currentBarcodes = this.barCodes!![0];
						getBarcodesInfo(currentBarcodes,false)
					}, 500)
				}
			}else {
				var paint = Paint()
				paint.color = Color.WHITE
				paint.textSize = 40f
				// 使文本居中对齐
				paint.textAlign = Paint.Align.CENTER
				// Ascent is negative, so subtracting it moves the baseline down by the text
				// height, leaving the prompt roughly 350 px above the bottom edge.
				canvas.drawText("识别到多个二维码，请选择一个打开",(width / 2).toFloat(),height - paint.descent() - paint.ascent() - 350, paint);
			}
		}

		if(this.mIsFocusing) {
			canvas.drawRoundRect(mFocusRect.left.toFloat() ,mFocusRect.top.toFloat() ,mFocusRect.right.toFloat() ,mFocusRect.bottom.toFloat(),mFocusRadius,mFocusRadius, mFocusPaint);
		}

		// Once addRect or closeOverly has cleared showLine, the scan line is no longer drawn.
		if (!this.showLine) {
			return
		}

		var viewCenterX = getWidth() / 2
		var viewCenterY = getHeight() / 2
		// 扫描线区域的上下左右边界
		var top: Int = viewCenterY - 700
		var bottom: Int = viewCenterY + 500
		var left: Int = viewCenterX - 400
		var right: Int = viewCenterX + 400

		// The animator is built and started only on the first draw, so its range comes from that
		// draw's view size.
		if (animator == null) {
			bottomPoint = bottom.toFloat() // 设置下边界
			topPoint = top.toFloat() // 设置上边界
			getAnimator().start()
		}

		// Line y runs from top+10 to bottom+10 as moveY goes from 0 to 1200.
		var animatorYaxis =  top + moveY + 10// 定义一个变量赋值给y轴，动画接收

		var testColor = intArrayOf(
			Color.TRANSPARENT, Color.GREEN, Color.GREEN, Color.TRANSPARENT
		)

		//渐变线
		var testXFraction = 0.2f
		// Transparent at both ends and solid green from 20% to 80% of the width. In the 800 px
		// band, that is 480 px between left+160 and right-160.
		var xPosition = floatArrayOf(
			0f, testXFraction, (1 -  testXFraction), 1.0f
		)

		var shader = LinearGradient(left.toFloat(), animatorYaxis, right.toFloat(), animatorYaxis, testColor,xPosition, Shader.TileMode.CLAMP)



		// Three strokes on the same line, layered from wide, faint and heavily blurred to narrow,
		// opaque and lightly blurred, to form a glow.
		var array = _uA(
			Paints(width = 30f, blur = 20f, alpha = 80),
			Paints(width = 18f, blur = 10f, alpha = 120),
			Paints(width = 8f, blur = 3f, alpha = 255)
		)

		for (item in array) {
			var linePaint = Paint(Paint.ANTI_ALIAS_FLAG)
			linePaint.setShader(shader)
			linePaint.strokeWidth = item.width
			linePaint.alpha = item.alpha as Int
			// 只有大于0的时候采用设置模糊效果
			if (item.blur > 0) {
				linePaint.maskFilter = BlurMaskFilter(item.blur, BlurMaskFilter.Blur.NORMAL)
			}
			canvas.drawLine(left.toFloat(), animatorYaxis, right.toFloat(), animatorYaxis, linePaint)
			}
		}


	/**
	 * Only ACTION_DOWN is handled, and only once addRect has supplied barcodes; the event is then
	 * passed on to View's own handling.
	 */
	override fun onTouchEvent(event: MotionEvent):Boolean {
		// 处理触摸事件
		if(this.barCodes != null) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				var x = event.getX()
				var y = event.getY()
				var barCodeIndex: Number = 0
				while (barCodeIndex < this.barCodes!!.size) {
					// The scan box draws no markers, so a tap there finds none.
					val locationInfo = this.circleInfo[barCodeIndex] ?: break;

					val judgeX = locationInfo.cx
					val judgeY = locationInfo.cy
					// Distance to the marker centre. For example, a marker at (525,800) and a tap
					// at (555,840) give sqrt(900+1600)=50, which equals cRadius and counts as a
					// hit.
					val juageNumber: Number =
						io.dcloud.uts.Math.pow(x - judgeX, 2) + io.dcloud.uts.Math.pow(
							y - judgeY,
							2
						)
					val distance = io.dcloud.uts.Math.sqrt(
						juageNumber
					).toFloat()
					if (distance <= cRadius) {
						// 如果触摸点在扇形内，可以进行相应的操作
						// 获取对应的条码
						val currentBarcodes = this.barCodes!![barCodeIndex.toInt()]
						getBarcodesInfo(currentBarcodes, false)
						// Stops at the first hit, so overlapping markers resolve to the lower
						// index.
						break
					}
					barCodeIndex++
				}
			}
		}
		return super.onTouchEvent(event);
	}
	  /**
	   * Builds the sweep animator once and returns that same instance afterwards. Its range, 0 to
	   * bottomPoint-topPoint, is captured at creation. A first call made before onDraw has set the
	   * points therefore yields a zero range.
	   */
	  private fun getAnimator(): ValueAnimator {
		  if (animator == null) {
			  // 1. 属性设置：0 -> bottomPoint - topPoint
			  animator = ValueAnimator.ofFloat(0F, bottomPoint - topPoint)
			  // 2. 时间设置
			  animator!!.duration = 2000
			  // 3.重复次数，无限重复
			  animator!!.repeatCount = ValueAnimator.INFINITE
			  // 4.重复模式
			  animator!!.repeatMode = ValueAnimator.REVERSE
			  // 5.更新事件，非常重要
			  animator!!.addUpdateListener(object: ValueAnimator.AnimatorUpdateListener  {
				  override fun onAnimationUpdate(animation:ValueAnimator):Unit {
					  // 获取当前属性值
					  moveY = animation.animatedValue as Float
					  // 调用下面方法重新绘制
					  invalidate()
				  }
			  })
		  }
		  return animator!!
	  }


	  /**
	   * Switches the overlay from scanning to result mode: stores results and host, re-arms the
	   * single-result report, stops the sweep and hides the line, then redraws to show the
	   * markers.
	   */
	  open fun  addRect(rect:UTSArray<RectF>, barCodesList: List<Barcode>, activity: Activity):Unit {
		this.host = activity;
		this.resultRect = rect;
		this.barCodes = barCodesList
		this.resultReported = false;
		getAnimator().cancel();
		this.showLine = false;
		invalidate();
	}

	/**
	 * A running focus animation is cancelled first, so it stops resizing mFocusRect before the new
	 * one starts.
	 */
	open fun startFocusAnimation(x: Float, y: Float):Unit {
		if (mFocusAnimator != null) {
			if (mFocusAnimator!!.isRunning()) {
				mFocusAnimator!!.cancel()
			}
		}

		// The base box is mFocusSize square, centred on the point. For example, a point (500,600)
		// gives x 425..575 and y 525..675.
		val fSize = (mFocusSize / 2).toFloat()
		mFocusRect.set(
			x.toInt() - fSize.toInt(),
			y.toInt() - fSize.toInt(),
			x.toInt() + fSize.toInt(),
			y.toInt() + fSize.toInt()
		)

		mIsFocusing = true
		invalidate()

		// The scale runs from 1.3 to 1 over 300 ms, decelerating, so the half-size shrinks from 97
		// px to 75 px.
		mFocusAnimator = ValueAnimator.ofFloat(1.3F, 1F)
		mFocusAnimator!!.duration = 300
		mFocusAnimator!!.interpolator = DecelerateInterpolator()
		mFocusAnimator!!.addUpdateListener (object : ValueAnimator.AnimatorUpdateListener{
			override fun onAnimationUpdate(animation:ValueAnimator):Unit {
				val value = animation.animatedValue as Float
				val centerX = mFocusRect.centerX();
				val centerY = mFocusRect.centerY();
				val newDis = (fSize * value).toInt();
				// This indexed assignment calls Rect.set(left, top, right, bottom), rebuilding the
				// box around its current centre.
				mFocusRect[centerX - newDis, centerY - newDis, centerX + newDis] =
					centerY + newDis;
				invalidate();
			}
		})
		mFocusAnimator!!.addListener(object : AnimatorListenerAdapter() {
			override fun onAnimationEnd(animation : Animator) {
				// The box stays visible for 600 ms after the shrink ends, then is hidden.
				handler.postDelayed(HandlerRunnable {
					mIsFocusing = false
					invalidate()
				}, 600);
			}
		})
		mFocusAnimator!!.start()
	}

	/**
	 * Stops the sweep, hides the line and drops host, so a later getBarcodesInfo call finishes no
	 * activity.
	 */
	open fun closeOverly() {
		getAnimator().cancel();
		this.showLine = false;
		this.host = null;
		invalidate();
	}
	/**
	 * Turns each character into one ISO-8859-1 byte and decodes those bytes as GBK. It returns an
	 * empty string when UnsupportedEncodingException is caught.
	 */
	private fun decodeBarcodeData(rawData:String):String {
		val encodedContent:String = ""
		try {
			val bytesISO88591:ByteArray = rawData.toByteArray(Charsets.ISO_8859_1);
			// 尝试将ISO-8859-1编码的字节序列转换为GBK编码的字符串
			return String(bytesISO88591, Charset.forName("GBK"));
		} catch (e: UnsupportedEncodingException) {
			e.printStackTrace();
		}
		return encodedContent;
	}

	/**
	 * Dispatches on value type. Unknown, email, ISBN, phone, product, text, URL and Wi-Fi results
	 * go to the success callback of getDefaultParams(), each with a type label. Contact, SMS,
	 * calendar and driver licence results only show a toast, and geo does nothing.
	 */
	open fun getBarcodesInfo(currentBarcodes: Barcode, continuous:Boolean):Unit {
		when (currentBarcodes.valueType) {
			Barcode.TYPE_UNKNOWN -> { // 未类别二维码
				var rawValue = currentBarcodes.rawValue
				getDefaultParams()!!.success.invoke(CallbackValType("UNKNOWN", OptionType(text = rawValue)))
			} // 名片
			Barcode.TYPE_CONTACT_INFO -> {
				val contactInfo = currentBarcodes.contactInfo
				val address = contactInfo?.addresses
				val emails = contactInfo?.emails
				val name = contactInfo?.name?.formattedName
				val organization = contactInfo?.organization
				val title = contactInfo?.title
				val urls: Array<String?>? = contactInfo?.urls
				Toast.makeText(UTSAndroid.getAppContext()!!,"名片信息===" + address + "--" + emails + "--" + name + "--" + organization ,Toast.LENGTH_LONG).show();
			} // Email
			Barcode.TYPE_EMAIL -> {
				val email = currentBarcodes.email?.address;
				val emailTitle: String? = currentBarcodes.email?.subject
				val emailContent: String? = currentBarcodes.email?.body
				getDefaultParams()!!.success.invoke(CallbackValType("email", OptionType(text = email, address = email)))
			} // 地理位置
			Barcode.TYPE_GEO -> {	} // 国际标准图书编号
			Barcode.TYPE_ISBN -> {
				val isbnInfo = currentBarcodes.rawValue
				getDefaultParams()!!.success.invoke(CallbackValType("ISBN", OptionType(text = isbnInfo)))
			} // 电话号码
			Barcode.TYPE_PHONE -> {
				val phone = currentBarcodes.phone?.number;
				getDefaultParams()!!.success.invoke(CallbackValType("phone", OptionType(text = phone, phone = phone)))
			} // 商品
			Barcode.TYPE_PRODUCT -> {
				val displayValue = currentBarcodes.displayValue;
				// Positional arguments: displayValue fills the first and sixth parameters, and the
				// rest are null.
				getDefaultParams()!!.success.invoke(CallbackValType("product", OptionType(displayValue, null, null, null, null, displayValue)))
			} // 短信
			Barcode.TYPE_SMS -> {
				Toast.makeText(UTSAndroid.getAppContext()!!,"短信信息" ,Toast.LENGTH_LONG).show();
			} // 文本
			Barcode.TYPE_TEXT -> {
				var rawValue = currentBarcodes.rawValue;
				// When rawValue is null or empty, falls back to displayValue, then to an empty
				// string.
				if (rawValue == null || rawValue == "") {
					rawValue = if(currentBarcodes.displayValue !== null) currentBarcodes.displayValue!! else ""
				}
				getDefaultParams()!!.success.invoke(CallbackValType("text", OptionType(text = rawValue)))
			} // url
			Barcode.TYPE_URL -> {
				val urlTitle = currentBarcodes.url?.title;
				val url = currentBarcodes.url?.url;
				getDefaultParams()!!.success.invoke(CallbackValType("url", OptionType(text = currentBarcodes.rawValue, url = url)))
			} // WIFI
			Barcode.TYPE_WIFI -> {
				val wifiName = currentBarcodes.wifi?.ssid;
				val wifiPsd = currentBarcodes.wifi?.password;
				val encryptionType = currentBarcodes.wifi?.encryptionType;
				getDefaultParams()!!.success.invoke(CallbackValType("wifi", OptionType(text = currentBarcodes.rawValue, ssid = wifiName, password = wifiPsd)))
			} // 日历事件
			Barcode.TYPE_CALENDAR_EVENT -> {
				Toast.makeText(UTSAndroid.getAppContext()!!,"日历事件" ,Toast.LENGTH_LONG).show();
			} // 驾驶证
			Barcode.TYPE_DRIVER_LICENSE -> {
				Toast.makeText(UTSAndroid.getAppContext()!!,"驾照信息" ,Toast.LENGTH_LONG).show();
			} // 点击一个二维码之后finish，暂不支持连续扫描
		}
		// Runs 500 ms later; a null host, as after closeOverly, finishes nothing.
		if(!continuous) {
			setTimeout({
				host?.finish()
			}, 500);
		}

	}

}
