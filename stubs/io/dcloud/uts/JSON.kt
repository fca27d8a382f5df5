// Replacement of the host framework's `io.dcloud.uts` runtime, written for this module: JSON and JS objects.
package io.dcloud.uts

import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.Array as JavaArray

/** Base of the module's own types: properties are read and written by name, as in JS. */
open class UTSObject {
	operator fun get(key: String): Any? = fieldsOf(this)[key]?.get(this)

	operator fun set(key: String, value: Any?) {
		fieldsOf(this)[key]?.set(this, value) // an unknown name is ignored
	}

	override fun toString(): String = JSON.stringify(this)
}

/** An object from JSON.parse, keys in the order read. */
open class UTSJSONObject : LinkedHashMap<String, Any?>() {
	override fun toString(): String = JSON.stringify(this)

	companion object {
		fun keys(obj: UTSJSONObject): UTSArray<String> = _uA(*obj.keys.toTypedArray())
	}
}

object JSON {
	/** Functions are left out of objects (null elsewhere), as in JS. */
	fun stringify(value: Any?): String = when (value) {
		null, is Function<*> -> "null"
		is String -> quote(value)
		is Number -> value.toDouble().let { if (it.isNaN() || it.isInfinite()) "null" else if (it % 1.0 == 0.0 && kotlin.math.abs(it) < 1e15) it.toLong().toString() else value.toString() }
		is Boolean -> value.toString()
		is UTSObject -> objectText(fieldsOf(value).mapValues { it.value.get(value) })
		is kotlin.collections.Map<*, *> -> objectText(value)
		is Iterable<*> -> value.joinToString(",", "[", "]") { stringify(it) }
		else -> if (value.javaClass.isArray) stringify(List(JavaArray.getLength(value)) { JavaArray.get(value, it) }) else quote(value.toString())
	}

	/** Objects come back as UTSJSONObject, arrays as UTSArray<Any?>, whole numbers as Int. */
	fun parse(text: String): Any? = JsonReader(text).run { value().also { if (skipSpace() < s.length) fail() } }
}

/** Instance fields by name, superclass ones first, each class in declaration order. */
private fun fieldsOf(obj: UTSObject): LinkedHashMap<String, Field> {
	val fields = LinkedHashMap<String, Field>()
	val classes = generateSequence<Class<*>>(obj.javaClass) { it.superclass }.takeWhile { it != UTSObject::class.java }
	for (c in classes.toList().asReversed()) for (f in c.declaredFields) if (!Modifier.isStatic(f.modifiers) && !f.isSynthetic) {
		f.isAccessible = true
		fields[f.name] = f
	}
	return fields
}

private fun objectText(map: kotlin.collections.Map<*, *>): String =
	map.entries.filter { it.value !is Function<*> }.joinToString(",", "{", "}") { quote(it.key.toString()) + ":" + JSON.stringify(it.value) }

private fun quote(s: String): String {
	val out = StringBuilder("\"")
	for (c in s) {
		out.append(when (c) {
			'"', '\\' -> "\\$c"
			'\n' -> "\\n"
			'\r' -> "\\r"
			'\t' -> "\\t"
			'\b' -> "\\b"
			'\u000C' -> "\\f"
			else -> if (c < ' ') "\\u%04x".format(c.code) else c
		})
	}
	return out.append('"').toString()
}

private val NUMBER = Regex("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?")

/** Recursive descent over one JSON text; bad input throws. */
private class JsonReader(val s: String) {
	var i = 0

	fun fail(): Nothing = throw IllegalArgumentException("Bad JSON at position $i")

	fun skipSpace(): Int {
		while (i < s.length && s[i] in " \t\n\r") i++
		return i
	}

	fun eat(c: Char): Boolean = (s.getOrNull(skipSpace()) == c).also { if (it) i++ }

	fun expect(c: Char) {
		if (!eat(c)) fail()
	}

	fun value(): Any? = when (s.getOrNull(skipSpace())) {
		'{' -> UTSJSONObject().also {
			i++
			if (!eat('}')) {
				do {
					val key = string()
					expect(':')
					it[key] = value()
				} while (eat(','))
				expect('}')
			}
		}
		'[' -> UTSArray<Any?>().also {
			i++
			if (!eat(']')) {
				do it.add(value()) while (eat(','))
				expect(']')
			}
		}
		'"' -> string()
		else -> literal()
	}

	fun string(): String {
		expect('"')
		val out = StringBuilder()
		while (true) {
			val c = s.getOrNull(i++) ?: fail()
			if (c == '"') return out.toString()
			out.append(if (c != '\\') c else when (val e = s.getOrNull(i++)) {
				'"', '\\', '/' -> e
				'b' -> '\b'
				'f' -> '\u000C'
				'n' -> '\n'
				'r' -> '\r'
				't' -> '\t'
				'u' -> s.substring(i, i + 4).toInt(16).toChar().also { i += 4 }
				else -> fail()
			})
		}
	}

	fun literal(): Any? {
		for ((word, v) in listOf("true" to true, "false" to false, "null" to null)) {
			if (s.startsWith(word, i)) {
				i += word.length
				return v
			}
		}
		val m = NUMBER.matchAt(s, i) ?: fail()
		i = m.range.last + 1
		return jsNumber(m.value.toDouble())
	}
}
