package com.privitec.racevibe.app

// Strict JSON syntax check that also rejects duplicate keys within an object.
internal class DuplicateKeyParser(private val input: String) {
    private var offset = 0

    /**
     * Whitespace may surround the one value, but trailing text such as a second object fails the
     * end check; runCatching also catches StackOverflowError from deep nesting.
     */
    fun validSingleValue(): Boolean = runCatching {
        skipWhitespace()
        value()
        skipWhitespace()
        require(offset == input.length)
        true
    }.getOrDefault(false)

    private fun value() {
        require(offset < input.length)
        when (input[offset]) {
            '{' -> objectValue()
            '[' -> arrayValue()
            '"' -> stringValue()
            't' -> literal("true")
            'f' -> literal("false")
            'n' -> literal("null")
            '-', in '0'..'9' -> numberValue()
            else -> error("value")
        }
    }

    private fun objectValue() {
        take('{')
        skipWhitespace()
        if (peek('}')) { offset += 1; return }
        // Each object has its own name set, so {"a":{"a":1}} passes while {"a":1,"a":2} fails at
        // the add.
        val names = LinkedHashSet<String>()
        while (true) {
            // Keys must be strings; a trailing comma fails here because '}' is not '"'.
            require(offset < input.length && input[offset] == '"')
            require(names.add(stringValue()))
            skipWhitespace()
            take(':')
            skipWhitespace()
            value()
            skipWhitespace()
            when {
                peek('}') -> { offset += 1; return }
                else -> { take(','); skipWhitespace() }
            }
        }
    }

    private fun arrayValue() {
        take('[')
        skipWhitespace()
        // An empty array returns here; [1,] fails because value then sees ']'.
        if (peek(']')) { offset += 1; return }
        while (true) {
            value(); skipWhitespace()
            when {
                peek(']') -> { offset += 1; return }
                else -> { take(','); skipWhitespace() }
            }
        }
    }

    private fun stringValue(): String {
        take('"')
        val result = StringBuilder()
        while (offset < input.length) {
            val character = input[offset++]
            when (character) {
                '"' -> return result.toString()
                '\\' -> {
                    require(offset < input.length)
                    when (val escape = input[offset++]) {
                        '"', '\\', '/' -> result.append(escape)
                        'b' -> result.append('\b')
                        'f' -> result.append('\u000C')
                        'n' -> result.append('\n')
                        'r' -> result.append('\r')
                        't' -> result.append('\t')
                        'u' -> result.append(unicodeEscape())
                        else -> error("escape")
                    }
                }
                else -> {
                    // Raw control characters below 0x20 must be escaped.
                    require(character.code >= 0x20)
                    result.append(character)
                }
            }
        }
        // Input ended before the closing quote.
        error("string")
    }

    private fun unicodeEscape(): Char {
        require(offset + 4 <= input.length)
        val hex = input.substring(offset, offset + 4)
        val code = hex.toIntOrNull(16) ?: error("unicode")
        offset += 4
        return code.toChar()
    }

    private fun numberValue() {
        if (peek('-')) offset += 1
        require(offset < input.length)
        when {
            // A leading zero stands alone: "0.5" passes, "01" fails.
            peek('0') -> {
                offset += 1
                require(offset >= input.length || !input[offset].isDigit())
            }
            input[offset] in '1'..'9' -> while (offset < input.length && input[offset].isDigit()) offset += 1
            else -> throw IllegalArgumentException()
        }
        // A fraction needs at least one digit, so "1." fails; an exponent likewise, so "1e" fails
        // but "1e+5" passes.
        if (peek('.')) {
            offset += 1
            require(offset < input.length && input[offset].isDigit())
            while (offset < input.length && input[offset].isDigit()) offset += 1
        }
        if (offset < input.length && (input[offset] == 'e' || input[offset] == 'E')) {
            offset += 1
            if (offset < input.length && (input[offset] == '+' || input[offset] == '-')) offset += 1
            require(offset < input.length && input[offset].isDigit())
            while (offset < input.length && input[offset].isDigit()) offset += 1
        }
    }

    private fun literal(value: String) {
        // regionMatches returns false on short input, so "tru" at the end fails without an index
        // error.
        require(input.regionMatches(offset, value, 0, value.length))
        offset += value.length
    }

    private fun take(value: Char) {
        require(offset < input.length && input[offset] == value)
        offset += 1
    }

    private fun peek(value: Char): Boolean = offset < input.length && input[offset] == value

    private fun skipWhitespace() {
        // Only space, newline, carriage return and tab count; form feed does not.
        while (offset < input.length && input[offset] in " \n\r\t") offset += 1
    }
}
