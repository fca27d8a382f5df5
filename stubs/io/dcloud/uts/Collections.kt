// Replacement of the host framework's `io.dcloud.uts` runtime, written for this module: JS Array and Map.
package io.dcloud.uts

open class UTSArray<E> : ArrayList<E>() {
	val length: Number get() = size

	fun push(vararg items: E): Number { // returns the new length
		addAll(items)
		return size
	}

	/** As in JS, numbers match by value (1 and 1.0). */
	fun includes(item: E): Boolean = any { it == item || it is Number && item is Number && numberEquals(it, item) }

	fun filter(predicate: (item: E, index: Number) -> Boolean): UTSArray<E> {
		val result = UTSArray<E>()
		forEachIndexed { i, item -> if (predicate(item, i)) result.add(item) }
		return result
	}

	operator fun get(index: Number): E = get(index.toInt())
}

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray<T>().apply { addAll(items) }

/** An insertion-ordered map whose Number keys match by value: 256 and 256.0 are one key. */
open class Map<K, V> : LinkedHashMap<K, V>() {
	operator fun set(key: K, value: V): Map<K, V> { // returns the map, as in JS
		put(key, value)
		return this
	}

	override fun get(key: K): V? = super.get(normal(key))

	override fun put(key: K, value: V): V? = super.put(normal(key), value)

	@Suppress("UNCHECKED_CAST")
	private fun normal(key: K): K = (if (key is Number) jsNumber(key.toDouble()) else key) as K
}
