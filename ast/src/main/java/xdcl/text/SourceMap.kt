package xdcl.text

/** A 1-based line and column in a document. */
data class SourcePosition(val line: Int, val column: Int)

/** Maps source offsets of one document to line and column. */
class SourceMap(val documentName: String, val text: String) {
    /** Offsets at which each line starts. */
    private val lineStarts: IntArray = buildList {
        add(0)
        // A line starts after every '\n', so a trailing newline adds an empty last line.
        text.forEachIndexed { i, c -> if (c == '\n') add(i + 1) }
    }.toIntArray()

    /** The position of [offset]; an offset past the end resolves to the end of the text. */
    fun resolve(offset: Int): SourcePosition {
        val at = offset.coerceIn(0, text.length)
        val found = lineStarts.binarySearch(at)
        // On a miss binarySearch returns -(insertion point)-1, so -found-2 is the start just
        // before the offset. For "ab\ncd\n", starts are [0,3,6]; offset 4 gives -3, line index 1,
        // position (2,2).
        val line = if (found >= 0) found else -found - 2
        return SourcePosition(line + 1, at - lineStarts[line] + 1)
    }
}

/** `name.xdsl:3:7`: the prefix of every located message. */
fun locationPrefix(documentName: String, pos: SourcePosition): String =
    "$documentName:${pos.line}:${pos.column}"

/** A syntax error from either parser; offsets into the source, [endLoc] exclusive. */
data class ParseError(val loc: Int, val endLoc: Int, val message: String)
