package xdcl.text

/** The kind a reference may be prefixed with: `[template name]`, `[extension name]`. */
enum class DocKindPrefix { Template, Extension }

/** One dotted segment of a reference; [start] and [end] are offsets in the doc text. */
data class DocSegment(val index: Int, val text: String, val start: Int, val end: Int)

/**
 * A bracket reference in doc text: `[Name]`, `[pkg.Name]`, `[Name.member]`, `[template name]`, or
 * the labelled `[label][Name]`. [start] and [end] cover the whole bracket form; [name] is the
 * reference as written, with its prefix.
 */
data class DocReferenceSite(
    val segments: List<DocSegment>,
    val kindPrefix: DocKindPrefix?,
    val start: Int,
    val end: Int,
    val name: String,
    private val labelStart: Int = -1,
    private val labelEnd: Int = -1,
) {
    /** The segments joined by `.`, without the prefix. */
    val path: String get() = segments.joinToString(".") { it.text }

    /** The label of the labelled form, else the reference as written. */
    fun displayIn(text: String): String = if (labelStart >= 0) text.substring(labelStart, labelEnd) else name
}

/** Finds the bracket references of doc text outside its code spans. */
object DocReferenceScanner {
    /** What [matchAt] found at a `[`: a [site], or none and how far the bracket form reaches. */
    data class Match(val site: DocReferenceSite?, val consumed: Int)

    /** Every reference site of [text], in order. */
    fun scan(text: String): List<DocReferenceSite> {
        val out = ArrayList<DocReferenceSite>()
        DocMarkdownSpans.walk(text, { _, _ -> }) { i, end, _, backslashes ->
            if (text[i] != '[') return@walk 1
            val match = matchAt(text, i, end, backslashes)
            match.site?.let { out += it }
            match.consumed
        }
        return out
    }

    /**
     * The reference at the `[` at [i], looking no further than [end]. No site and a length above 1
     * for an inline link or image, whose inside is not translated; no site and 1 for anything else
     * that is not a reference (an escaped bracket, a link definition, a non-name).
     */
    fun matchAt(text: String, i: Int, end: Int, precedingBackslashes: Int): Match {
        val none = Match(null, 1)
        if (precedingBackslashes % 2 == 1) return none
        val close = closingBracket(text, i, end) ?: return none
        val after = close + 1
        // An inline link or image: `[text](url)` / `![alt](url)`.
        if (after < end && text[after] == '(') {
            val paren = text.indexOf(')', after)
            return if (paren in 0 until end) Match(null, paren + 1 - i) else none
        }
        // A link definition: `[x]: url` at the start of a line.
        if (after < end && text[after] == ':' && text.substring(text.lastIndexOf('\n', i - 1) + 1, i).isBlank()) return none
        if (i > 0 && text[i - 1] == '!') return none
        // The labelled form `[label][Name]`.
        if (after < end && text[after] == '[') {
            val labelled = closingBracket(text, after, end) ?: return none
            val site = site(text, after + 1, labelled, i, labelled + 1, i + 1, close) ?: return none
            return Match(site, labelled + 1 - i)
        }
        val site = site(text, i + 1, close, i, after) ?: return none
        return Match(site, after - i)
    }

    private fun closingBracket(text: String, open: Int, end: Int): Int? {
        for (j in open + 1 until end) {
            when (text[j]) {
                ']' -> return j
                '[', '\n' -> return null
            }
        }
        return null
    }

    /** A site for the reference written in [from, to), or null when it is not a dotted name. */
    private fun site(
        text: String, from: Int, to: Int, start: Int, end: Int, labelStart: Int = -1, labelEnd: Int = -1,
    ): DocReferenceSite? {
        val written = text.substring(from, to)
        val match = REFERENCE.matchEntire(written) ?: return null
        val prefixGroup = match.groups[1]
        val prefix = when (prefixGroup?.value) {
            "template" -> DocKindPrefix.Template
            "extension" -> DocKindPrefix.Extension
            else -> null
        }
        val pathGroup = match.groups[2]!!
        var offset = from + pathGroup.range.first
        val segments = pathGroup.value.split('.').mapIndexed { index, part ->
            DocSegment(index, part, offset, offset + part.length).also { offset += part.length + 1 }
        }
        return DocReferenceSite(segments, prefix, start, end, written, labelStart, labelEnd)
    }

    private val REFERENCE = Regex("(?:(template|extension) +)?([A-Za-z_][A-Za-z0-9_]*(?:\\.[A-Za-z_][A-Za-z0-9_]*)*)")
}

/** Maps offsets in a [xdcl.schema.ast.DocComment]'s text back to its source by walking its `///` lines. */
class DocTextMap private constructor(private val textStarts: IntArray, private val sourceStarts: IntArray, private val lengths: IntArray) {
    fun sourceOffset(textOffset: Int): Int {
        for (k in textStarts.indices) {
            if (textOffset <= textStarts[k] + lengths[k]) return sourceStarts[k] + maxOf(0, textOffset - textStarts[k])
        }
        return sourceStarts.last() + lengths.last()
    }

    companion object {
        /** The map for the doc comment whose first `///` is at [docLoc] in [source]. */
        fun of(source: String, docLoc: Int): DocTextMap {
            val textStarts = ArrayList<Int>()
            val sourceStarts = ArrayList<Int>()
            val lengths = ArrayList<Int>()
            var p = docLoc
            var text = 0
            while (source.startsWith("///", p) && !source.startsWith("////", p)) {
                val lineEnd = source.indexOf('\n', p).let { if (it < 0) source.length else it }
                val contentEnd = if (lineEnd > p && source[lineEnd - 1] == '\r') lineEnd - 1 else lineEnd
                val start = minOf(if (source.startsWith(" ", p + 3)) p + 4 else p + 3, contentEnd)
                textStarts += text
                sourceStarts += start
                lengths += contentEnd - start
                text += contentEnd - start + 1
                if (lineEnd >= source.length) break
                p = lineEnd + 1
                while (p < source.length && (source[p] == ' ' || source[p] == '\t')) p++
            }
            return DocTextMap(textStarts.toIntArray(), sourceStarts.toIntArray(), lengths.toIntArray())
        }
    }
}

/** Walks markdown doc text, telling code spans and fenced blocks from the text around them. */
object DocMarkdownSpans {
    /**
     * Passes each code span (backtick runs matched by equal length) and fenced block whole to
     * [copy]; every other position goes to [step] with the end of its non-code stretch, whether only
     * blanks stand before it on its line, and the backslashes right before it. [step] returns how
     * many characters it consumed.
     */
    fun walk(
        text: String,
        copy: (start: Int, end: Int) -> Unit,
        step: (i: Int, end: Int, lineStart: Boolean, precedingBackslashes: Int) -> Int,
    ) {
        var pos = 0
        for ((start, end) in codeRanges(text)) {
            stretch(text, pos, start, step)
            copy(start, end)
            pos = end
        }
        stretch(text, pos, text.length, step)
    }

    private fun stretch(text: String, from: Int, to: Int, step: (Int, Int, Boolean, Int) -> Int) {
        var i = from
        while (i < to) i += maxOf(1, step(i, to, atLineStart(text, i), backslashesBefore(text, i)))
    }

    private fun atLineStart(text: String, i: Int): Boolean {
        var j = i - 1
        while (j >= 0 && (text[j] == ' ' || text[j] == '\t')) j--
        return j < 0 || text[j] == '\n'
    }

    private fun backslashesBefore(text: String, i: Int): Int {
        var j = i - 1
        while (j >= 0 && text[j] == '\\') j--
        return i - 1 - j
    }

    private fun runLength(text: String, i: Int, c: Char): Int {
        var j = i
        while (j < text.length && text[j] == c) j++
        return j - i
    }

    /** The [start, end) ranges of the fenced blocks and code spans of [text], in order. */
    private fun codeRanges(text: String): List<Pair<Int, Int>> {
        val out = ArrayList<Pair<Int, Int>>()
        var i = 0
        while (i < text.length) {
            val c = text[i]
            if ((c == '`' || c == '~') && atLineStart(text, i) && runLength(text, i, c) >= 3) {
                val end = fenceEnd(text, i, c, runLength(text, i, c))
                out += i to end
                i = end
                continue
            }
            if (c == '`' && backslashesBefore(text, i) % 2 == 0) {
                val n = runLength(text, i, '`')
                var j = i + n
                var close = -1
                while (j < text.length) {
                    if (text[j] == '`') {
                        val m = runLength(text, j, '`')
                        if (m == n) {
                            close = j + m
                            break
                        }
                        j += m
                    } else {
                        j++
                    }
                }
                if (close >= 0) out += i to close
                i = if (close >= 0) close else i + n
                continue
            }
            i++
        }
        return out
    }

    /** The end of the fenced block opened at [open]: the end of its closing line, or of the text. */
    private fun fenceEnd(text: String, open: Int, c: Char, n: Int): Int {
        var lineStart = text.indexOf('\n', open)
        while (lineStart >= 0) {
            val lineEnd = text.indexOf('\n', lineStart + 1).let { if (it < 0) text.length else it }
            val line = text.substring(lineStart + 1, lineEnd)
            if (line.trimStart().let { runLength(it, 0, c) >= n && it.trimStart(c).isBlank() }) return lineEnd
            lineStart = text.indexOf('\n', lineStart + 1)
        }
        return text.length
    }
}
