/*
 * Builds output text while tracking the current column; newline resets the column to the indent it
 * writes.
 */
package xdcl.eval

private class Out {
    val sb = StringBuilder()
    var col: Int = 0
    val spans: MutableList<ProvenanceSpan> = mutableListOf()
    val pos: Int get() = sb.length
    fun text(s: String) {
        sb.append(s)
        col += s.length
    }
    fun newline(indent: Int) {
        sb.append('\n')
        repeat(indent) { sb.append(' ') }
        col = indent
    }
}
