// Replacement of the host framework's `io.dcloud.uts` runtime, written for this module: JS numbers and Math.
package io.dcloud.uts

/** A JS number result: Int when whole and in Int range (so `as Int`, `when` and map keys work), else Double. */
internal fun jsNumber(d: Double): Number = if (d % 1.0 == 0.0 && d >= Int.MIN_VALUE && d <= Int.MAX_VALUE) d.toInt() else d

operator fun Number.plus(other: Number): Number = jsNumber(toDouble() + other.toDouble())
operator fun Number.minus(other: Number): Number = jsNumber(toDouble() - other.toDouble())
operator fun Number.times(other: Number): Number = jsNumber(toDouble() * other.toDouble())
operator fun Number.div(other: Number): Number = jsNumber(toDouble() / other.toDouble()) // 640 / 1080 is 0.59...
operator fun Number.rem(other: Number): Number = jsNumber(toDouble() % other.toDouble())
operator fun Number.inc(): Number = this + 1

operator fun Number.compareTo(other: Number): Int {
	val a = toDouble()
	val b = other.toDouble()
	return if (a < b) -1 else if (a > b) 1 else 0
}

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

object Math {
	fun max(a: Number, b: Number): Number = jsNumber(kotlin.math.max(a.toDouble(), b.toDouble()))
	fun min(a: Number, b: Number): Number = jsNumber(kotlin.math.min(a.toDouble(), b.toDouble()))
	fun floor(x: Number): Number = jsNumber(kotlin.math.floor(x.toDouble()))
	fun pow(x: Number, y: Number): Number = jsNumber(java.lang.Math.pow(x.toDouble(), y.toDouble()))
	fun sqrt(x: Number): Number = jsNumber(kotlin.math.sqrt(x.toDouble()))
}
