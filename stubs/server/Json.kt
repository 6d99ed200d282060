// Stand-in for the app's backend (see stubs/README.md): a small strict JSON reader and writer.
// Objects read as LinkedHashMap (a duplicate key is an error), arrays as List, integers as Long,
// other numbers as Double.
package stubs.server

object Json {
    fun parse(text: String): Any? {
        val reader = Reader(text)
        reader.space()
        val value = reader.value()
        reader.space()
        require(reader.at == text.length) { "trailing text" }
        return value
    }

    fun write(value: Any?): String = StringBuilder().also { append(it, value) }.toString()

    private fun append(out: StringBuilder, value: Any?) {
        when (value) {
            null -> out.append("null")
            is String -> string(out, value)
            is Boolean, is Int, is Long -> out.append(value.toString())
            is Number -> out.append(value.toDouble().toString())
            is Map<*, *> -> {
                out.append('{')
                value.entries.forEachIndexed { index, (key, item) ->
                    if (index > 0) out.append(',')
                    string(out, key as String)
                    out.append(':')
                    append(out, item)
                }
                out.append('}')
            }
            is Iterable<*> -> {
                out.append('[')
                value.forEachIndexed { index, item ->
                    if (index > 0) out.append(',')
                    append(out, item)
                }
                out.append(']')
            }
            else -> error("not JSON: ${value::class}")
        }
    }

    private fun string(out: StringBuilder, value: String) {
        out.append('"')
        for (c in value) {
            when {
                c == '"' -> out.append("\\\"")
                c == '\\' -> out.append("\\\\")
                c == '\n' -> out.append("\\n")
                c == '\t' -> out.append("\\t")
                c < ' ' -> out.append("\\u%04x".format(c.code))
                else -> out.append(c)
            }
        }
        out.append('"')
    }

    private class Reader(val text: String) {
        var at = 0

        fun space() {
            while (at < text.length && text[at] in " \t\r\n") at++
        }

        fun value(): Any? {
            require(at < text.length) { "end of text" }
            return when (text[at]) {
                '{' -> obj()
                '[' -> array()
                '"' -> string()
                't' -> literal("true", true)
                'f' -> literal("false", false)
                'n' -> literal("null", null)
                else -> number()
            }
        }

        private fun obj(): Map<String, Any?> {
            val result = LinkedHashMap<String, Any?>()
            at++
            space()
            if (text.getOrNull(at) == '}') { at++; return result }
            while (true) {
                space()
                require(text.getOrNull(at) == '"') { "key expected" }
                val key = string()
                require(key !in result) { "duplicate key $key" }
                space()
                expect(':')
                space()
                result[key] = value()
                space()
                if (text.getOrNull(at) == ',') { at++; continue }
                expect('}')
                return result
            }
        }

        private fun array(): List<Any?> {
            val result = ArrayList<Any?>()
            at++
            space()
            if (text.getOrNull(at) == ']') { at++; return result }
            while (true) {
                space()
                result += value()
                space()
                if (text.getOrNull(at) == ',') { at++; continue }
                expect(']')
                return result
            }
        }

        private fun string(): String {
            expect('"')
            val out = StringBuilder()
            while (true) {
                require(at < text.length) { "open string" }
                val c = text[at++]
                when {
                    c == '"' -> return out.toString()
                    c == '\\' -> {
                        val e = text[at++]
                        when (e) {
                            '"', '\\', '/' -> out.append(e)
                            'b' -> out.append('\b')
                            'f' -> out.append('\u000C')
                            'n' -> out.append('\n')
                            'r' -> out.append('\r')
                            't' -> out.append('\t')
                            'u' -> { out.append(text.substring(at, at + 4).toInt(16).toChar()); at += 4 }
                            else -> throw IllegalArgumentException("bad escape")
                        }
                    }
                    c < ' ' -> throw IllegalArgumentException("raw control character")
                    else -> out.append(c)
                }
            }
        }

        private fun number(): Any {
            val match = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?").matchAt(text, at)
                ?: throw IllegalArgumentException("bad value")
            at += match.value.length
            return if (match.groupValues[2].isEmpty() && match.groupValues[3].isEmpty()) {
                // Unlike standard JSON, which sets no limit on the size of an integer, this reader
                // rejects an integer outside the Long range with an error instead of reading it as
                // a larger or floating-point number.
                match.value.toLongOrNull() ?: throw IllegalArgumentException("integer out of range")
            } else {
                match.value.toDouble()
            }
        }

        private fun literal(word: String, value: Any?): Any? {
            require(text.startsWith(word, at)) { "bad literal" }
            at += word.length
            return value
        }

        private fun expect(c: Char) {
            require(text.getOrNull(at) == c) { "'$c' expected" }
            at++
        }
    }
}

/** Reads of a request body, each a 400 invalid_input when the value is missing or of another type. */
@Suppress("UNCHECKED_CAST")
fun Map<String, Any?>.obj(key: String): Map<String, Any?> = get(key) as? Map<String, Any?> ?: invalidInput()

fun Map<String, Any?>.list(key: String): List<Any?> = get(key) as? List<Any?> ?: invalidInput()

fun Map<String, Any?>.text(key: String): String = get(key) as? String ?: invalidInput()

fun Map<String, Any?>.long(key: String): Long = get(key) as? Long ?: invalidInput()

fun Map<String, Any?>.flag(key: String): Boolean = get(key) as? Boolean ?: invalidInput()

fun invalidInput(): Nothing = throw HttpError(400, "invalid_input")
