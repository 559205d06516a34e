package xdcl.gradleplugin.internal

import xdcl.text.DocMarkdownSpans
import xdcl.text.DocReferenceScanner
import xdcl.text.DocReferenceSite

/**
 *  Escapes a raw kotlin-xdcl doc string for a Java markdown doc comment. Code
 *  spans are copied untouched (see [DocMarkdownSpans] for the span walk); outside
 *  them, resolved bracket references are translated, unresolved `[` openers are
 *  backslash-escaped, and the `@` of a `{@` or of a line-start `@` is written as
 *  the entity `&#64;`.
 */
internal object DocMarkdownEscaper {

    /** The entity for a literal at-sign. */
    private const val AT = "&#64;"

    /**
     *  Escapes [text], mapping each bracket reference site through [translate]
     *  (which returns null for a reference that does not resolve; its opener is then
     *  escaped and the rest copied). An empty [text] is returned unchanged.
     */
    fun escape(text: String, translate: (DocReferenceSite) -> String?): String {
        if (text.isEmpty()) {
            return text
        }
        val out = StringBuilder(text.length + 8)
        var imageEnd = 0

        fun appendBracket(i: Int, end: Int, precedingBackslashes: Int): Int {
            val match = DocReferenceScanner.matchAt(text, i, end, precedingBackslashes)
            // A multi-character match without a reference site: brackets inside it
            // are not translated.
            if (match.site == null && match.consumed > 1) {
                // Records how far the unresolved multi-character match reaches, so later brackets
                // inside it are escaped instead of translated.
                imageEnd = i + match.consumed
            }
            // A bracket that starts before imageEnd is never translated, even if it holds a
            // resolvable site.
            val replacement = if (i < imageEnd) null else match.site?.let(translate)
            // A resolved reference is replaced by its translation.
            if (replacement != null) {
                out.append(replacement)
                return match.consumed
            }
            // Escape the opening `[` of anything that was not translated.
            out.append("\\[")
            // Only the `[` is consumed; the following characters are scanned again on later steps.
            return 1
        }

        DocMarkdownSpans.walk(text, { start, end -> out.append(text, start, end) }) { i, end, lineStart, precedingBackslashes ->
            if (text[i] == '[' && precedingBackslashes % 2 == 0) {
                return@walk appendBracket(i, end, precedingBackslashes)
            }
            // `{@` would open a Javadoc inline tag; writing the at-sign as an entity keeps it
            // literal.
            if (text[i] == '{' && i + 1 < text.length && text[i + 1] == '@') {
                out.append('{').append(AT)
                // Consumes both `{` and `@`, so the at-sign is not seen again as a line-start
                // at-sign.
                return@walk 2
            }
            // An at-sign at line start is written as `&#64;`; any other character,
            // including a mid-line at-sign, is copied verbatim.
            if (lineStart && text[i] == '@') out.append(AT) else out.append(text[i])
            1
        }
        return out.toString()
    }
}
