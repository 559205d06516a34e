package xdcl.text

import xdcl.schema.ast.DocComment

/** The token kinds shared by the schema and config languages. */
internal enum class TokenKind { Ident, Int, Float, String, Punct, Eof }

/**
 * One token. [docs] holds the `///` doc comments that stand directly before it (schema mode only).
 */
internal data class Token(
    val kind: TokenKind,
    val text: String,
    val loc: Int,
    val endLoc: Int,
    val docs: List<DocComment> = emptyList(),
    /** The decoded value of a string literal. */
    val value: String = text,
)

/** Thrown by the lexer and the parsers at the first error; turned into a [ParseError]. */
internal class ParseFailure(val loc: Int, val endLoc: Int, message: String) : Exception(message)

/**
 * Splits source text into tokens. `//` comments run to the end of the line; with [keepDocs], a line
 * whose first non-blank text is `///` (not `////`) is a doc line, and each run of consecutive doc
 * lines becomes one [DocComment] on the next token.
 */
internal class Lexer(private val src: String, private val keepDocs: Boolean) {
    private var pos = 0

    fun tokens(): List<Token> {
        val out = ArrayList<Token>()
        while (true) {
            // Docs gathered before a token go onto that token. Those after the last token go onto
            // the Eof token.
            val docs = skipTrivia()
            if (pos >= src.length) {
                // Eof sits at src.length with zero width, so errors at end of input point just
                // past the last character.
                out += Token(TokenKind.Eof, "", src.length, src.length, docs)
                return out
            }
            // next() builds the token without docs; copy attaches the run collected just before
            // it.
            out += next().copy(docs = docs)
        }
    }

    private fun skipTrivia(): List<DocComment> {
        val docs = ArrayList<DocComment>()
        var run: MutableList<String>? = null
        var runStart = 0
        var runEnd = 0
        fun closeRun() {
            run?.let { docs += DocComment(it.joinToString("\n"), runStart, runEnd) }
            run = null
        }
        while (pos < src.length) {
            val c = src[pos]
            when {
                c.isWhitespace() -> pos++
                src.startsWith("//", pos) -> {
                    // The last line may have no '\n', so it runs to src.length.
                    val lineEnd = src.indexOf('\n', pos).let { if (it < 0) src.length else it }
                    // A `///` only counts as a doc when nothing but blanks precedes it on its
                    // line. lastIndexOf gives -1 on the first line, so +1 starts at offset 0.
                    val isDoc = keepDocs && src.startsWith("///", pos) && !src.startsWith("////", pos) &&
                        src.substring(src.lastIndexOf('\n', pos - 1) + 1, pos).isBlank()
                    // A run goes on only over directly following lines; a blank line or another
                    // comment ends it.
                    if (!isDoc || src.substring(runEnd, pos).count { it == '\n' } != 1) closeRun()
                    if (isDoc) {
                        // Drops a CRLF's '\r' so it never reaches the doc text.
                        val content = src.substring(pos + 3, lineEnd).removeSuffix("\r")
                        if (run == null) {
                            run = mutableListOf()
                            runStart = pos
                        }
                        // Only one leading space goes, so deeper indentation survives: `///
                        // third` becomes " third".
                        run!! += content.removePrefix(" ")
                        // runEnd stops before any '\r'. The next doc line continues the run only
                        // if exactly one '\n' lies between runEnd and it.
                        runEnd = if (src[lineEnd - 1] == '\r') lineEnd - 1 else lineEnd
                    }
                    pos = lineEnd
                }
                else -> break
            }
        }
        closeRun()
        return docs
    }

    private fun next(): Token {
        val start = pos
        val c = src[pos]
        return when {
            c.isLetter() || c == '_' -> {
                while (pos < src.length && (src[pos].isLetterOrDigit() || src[pos] == '_')) pos++
                Token(TokenKind.Ident, src.substring(start, pos), start, pos)
            }
            // A '-' directly before a digit starts a negative number token; a lone '-' is not in
            // ONE_CHAR and fails.
            c.isDigit() || (c == '-' && pos + 1 < src.length && src[pos + 1].isDigit()) -> number(start)
            c == '"' -> string(start)
            else -> {
                val two = if (pos + 1 < src.length) src.substring(pos, pos + 2) else ""
                val text = if (two in TWO_CHAR) two else c.toString()
                // Two-character operators are tried first, so `..` and `<=` win over `.` and `<`.
                // Any other character outside ONE_CHAR is an error at that one character.
                if (text.length == 1 && c !in ONE_CHAR) throw ParseFailure(start, start + 1, "unexpected character '$c'")
                pos += text.length
                Token(TokenKind.Punct, text, start, pos)
            }
        }
    }

    private fun number(start: Int): Token {
        // The minus sign stays in the token text, so `-1.5` is a single Float token.
        if (src[pos] == '-') pos++
        while (pos < src.length && src[pos].isDigit()) pos++
        // `1..9` is two ints around `..`: only a dot followed by a digit makes a float.
        if (pos + 1 < src.length && src[pos] == '.' && src[pos + 1].isDigit()) {
            pos++
            while (pos < src.length && src[pos].isDigit()) pos++
            return Token(TokenKind.Float, src.substring(start, pos), start, pos)
        }
        return Token(TokenKind.Int, src.substring(start, pos), start, pos)
    }

    private fun string(start: Int): Token {
        // Steps over the opening quote; text keeps both quotes while value holds the decoded
        // content.
        pos++
        val sb = StringBuilder()
        while (true) {
            // Strings may not span lines. The error runs from the opening quote to the newline or
            // end of input.
            if (pos >= src.length || src[pos] == '\n') throw ParseFailure(start, pos, "unterminated string literal")
            val c = src[pos++]
            when (c) {
                '"' -> return Token(TokenKind.String, src.substring(start, pos), start, pos, value = sb.toString())
                '\\' -> {
                    // getOrNull turns a backslash at end of input into null, which falls to the
                    // invalid-escape error spanning the backslash.
                    val e = src.getOrNull(pos++)
                    sb.append(
                        when (e) {
                            '"' -> '"'
                            '\\' -> '\\'
                            'n' -> '\n'
                            't' -> '\t'
                            else -> throw ParseFailure(pos - 2, pos, "invalid escape '\\${e ?: ""}' in string literal")
                        },
                    )
                }
                else -> sb.append(c)
            }
        }
    }

    private companion object {
        val TWO_CHAR = setOf("==", "!=", "<=", ">=", "..")
        const val ONE_CHAR = "{}[]():,.=?|<>"
    }
}

/** Token-stream helpers shared by the two parsers. */
internal open class TokenCursor(protected val tokens: List<Token>) {
    protected var i = 0

    /**
     * Indexes past the end clamp to the last token, which is always Eof, so lookahead never
     * throws.
     */
    protected fun peek(ahead: Int = 0): Token = tokens[minOf(i + ahead, tokens.size - 1)]

    /**
     * Never moves past the last token, so repeated calls at the end keep returning Eof.
     */
    protected fun next(): Token = tokens[i].also { if (i < tokens.size - 1) i++ }

    /**
     * Idents match too, so keywords such as `type` or `in` are tested by their text.
     */
    protected fun at(text: String, ahead: Int = 0): Boolean =
        peek(ahead).let { (it.kind == TokenKind.Punct || it.kind == TokenKind.Ident) && it.text == text }

    protected fun accept(text: String): Token? = if (at(text)) next() else null

    protected fun expect(text: String, what: String = "'$text'"): Token =
        accept(text) ?: fail("expected $what")

    protected fun ident(what: String): Token =
        if (peek().kind == TokenKind.Ident) next() else fail("expected $what")

    /**
     * The error spans the offending token, by default the current one, and names what was found.
     */
    protected fun fail(message: String, token: Token = peek()): Nothing =
        throw ParseFailure(token.loc, token.endLoc, "$message, found ${describe(token)}")

    private fun describe(t: Token): String = if (t.kind == TokenKind.Eof) "end of input" else "'${t.text}'"

    /** The end offset of the last consumed token. */
    protected fun lastEnd(): Int = if (i == 0) 0 else tokens[i - 1].endLoc
}
