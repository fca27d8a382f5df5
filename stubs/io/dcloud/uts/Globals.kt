// Replacement of the host framework's `io.dcloud.uts` runtime, written for this module: console, timers, Promise.
package io.dcloud.uts

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** Arguments joined by spaces: log to standard output, error to standard error. */
object console {
	fun log(vararg args: Any?) = println(args.joinToString(" "))
	fun error(vararg args: Any?) = System.err.println(args.joinToString(" "))
}

private val timerIds = AtomicInteger()
private val timers = ConcurrentHashMap<Int, Pair<Handler, Runnable>>()

/** Runs fn on the main looper after ms, and again every ms (at least 1) if it repeats. */
private fun startTimer(fn: () -> Unit, ms: Number, repeat: Boolean): Number {
	val id = timerIds.incrementAndGet()
	val handler = Handler(Looper.getMainLooper())
	val delay = ms.toLong().coerceAtLeast(if (repeat) 1L else 0L)
	val task = object : Runnable {
		override fun run() {
			if (repeat) handler.postDelayed(this, delay) else timers.remove(id)
			fn()
		}
	}
	timers[id] = handler to task
	handler.postDelayed(task, delay)
	return id
}

fun setTimeout(fn: () -> Unit, ms: Number): Number = startTimer(fn, ms, false)

fun setInterval(fn: () -> Unit, ms: Number): Number = startTimer(fn, ms, true)

/** Stops a timer (as in JS, from setInterval or setTimeout). */
fun clearInterval(id: Number) {
	timers.remove(id.toInt())?.let { (handler, task) -> handler.removeCallbacks(task) }
}

/** The executor runs at once; then() callbacks run on fulfilment, at once if already fulfilled. */
class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
	private var state = 0 // 0 pending, 1 fulfilled, 2 rejected
	private var value: T? = null
	private val callbacks = ArrayList<(T) -> Unit>()

	init {
		try {
			executor({ result ->
				if (state == 0) {
					state = 1
					value = result
					callbacks.forEach { it(result) }
				}
			}, { if (state == 0) state = 2 })
		} catch (e: Throwable) { // rejects, as in JS
			console.error("Uncaught (in promise)", e)
			if (state == 0) state = 2
		}
	}

	/** A pending or rejected promise never calls onFulfilled. */
	@Suppress("UNCHECKED_CAST")
	fun then(onFulfilled: (T) -> Unit) {
		if (state == 0) callbacks.add(onFulfilled) else if (state == 1) onFulfilled(value as T)
	}
}
