/*
 * Checks that a string holds exactly one JSON object and nothing else, using a recursive-descent
 * scanner that moves a position forward without building any values. isSingleObject skips leading
 * whitespace, requires '{', has the scanner consume one value, then requires that only whitespace
 * remains; any throw from the scanner becomes false.
 */
package online.meldafen.call

/**
 * Строгая проверка (RFC 8259), что строка — ровно ОДИН JSON-объект без хвоста после `}`:
 * проверяются escape-последовательности, числа без leading zero, литералы true/false/null.
 * Глубина вложенности ≤ 512.
 */
object StrictJson {
    /**
     * Empty or whitespace-only input returns false because peek yields NUL at the end, and input
     * such as {} x fails the final length check.
     */
    fun isSingleObject(s: String): Boolean = try {
        val p = JsonScanner(s)
        p.ws()
        if (p.peek() != '{') false else {
            p.value(0)
            p.ws()
            p.pos == s.length
        }
    } catch (e: Throwable) {
        false
    }

    private const val HEX = "0123456789abcdefABCDEF"
    private class JsonScanner(val source: String) {
        var pos: Int = 0
        /**
         * NUL marks the end of input; it matches no expected character, so running out of input
         * makes the next check throw.
         */
        fun peek(): Char = if (pos < source.length) source[pos] else '\u0000'
        fun ws() {
            while (pos < source.length && (source[pos] == ' ' || source[pos] == '\t' || source[pos] == '\n' || source[pos] == '\r')) pos++
        }
        fun expect(c: Char) { if (peek() != c) throw IllegalArgumentException(); pos++ }
        fun lit(w: String) { if (!source.startsWith(w, pos)) throw IllegalArgumentException(); pos += w.length }
        fun value(depth: Int) {
            // Depth is 0 for the top object and grows by one per nesting level, so a value nested
            // past 512 levels throws instead of recursing further.
            if (depth > 512) throw IllegalArgumentException()
            ws()
            when (peek()) { '{' -> obj(depth); '[' -> arr(depth); '"' -> str(); 't' -> lit("true"); 'f' -> lit("false"); 'n' -> lit("null"); else -> num() }
        }
        fun obj(depth: Int) {
            expect('{'); ws(); if (peek() == '}') { pos++; return }
            // A key must be a string, and after a comma the loop demands another key, so a
            // trailing comma as in {"a":1,} throws.
            while (true) { ws(); str(); ws(); expect(':'); value(depth + 1); ws(); val c = peek(); if (c == ',') { pos++ } else if (c == '}') break else throw IllegalArgumentException() }
            pos++
        }
        fun arr(depth: Int) {
            expect('['); ws(); if (peek() == ']') { pos++; return }
            while (true) { value(depth + 1); ws(); val c = peek(); if (c == ',') { pos++ } else if (c == ']') break else throw IllegalArgumentException() }
            pos++
        }
        fun str() {
            expect('"')
            while (true) {
                if (pos >= source.length) throw IllegalArgumentException()
                val c = source[pos++]
                if (c == '"') return
                if (c.code < 0x20) throw IllegalArgumentException()
                if (c == '\\') {
                    if (pos >= source.length) throw IllegalArgumentException()
                    when (val e = source[pos++]) {
                        '"', '\\', '/', 'b', 'f', 'n', 'r', 't' -> {}
                        'u' -> repeat(4) { if (pos >= source.length || source[pos] !in HEX) throw IllegalArgumentException(); pos++ }
                        else -> throw IllegalArgumentException()
                    }
                }
            }
        }
        fun num() {
            if (peek() == '-') pos++
            if (peek() == '0') pos++ else if (peek() in '1'..'9') { while (peek() in '0'..'9') pos++ } else throw IllegalArgumentException()
            if (peek() == '.') { pos++; if (peek() !in '0'..'9') throw IllegalArgumentException(); while (peek() in '0'..'9') pos++ }
            if (peek() == 'e' || peek() == 'E') { pos++; if (peek() == '+' || peek() == '-') pos++; if (peek() !in '0'..'9') throw IllegalArgumentException(); while (peek() in '0'..'9') pos++ }
        }
    }
}
