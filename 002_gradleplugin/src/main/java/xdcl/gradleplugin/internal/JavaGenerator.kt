package xdcl.gradleplugin.internal

import xdcl.gradleplugin.ParsedSchema
import xdcl.schema.ast.DocComment
import xdcl.schema.ast.QualifiedName
import xdcl.schema.ast.packageName
import xdcl.text.DocReferenceSite

/** The package name of the schema's file. */
internal val ParsedSchema.kotlinPackage: String
    get() = file.packageName

/** The package of [name] — its leading dotted segments as `.`-joined text, or "" for an unqualified name. */
internal fun packagePath(name: QualifiedName): String =
    if (name.parts.size > 1) name.parts.dropLast(1).joinToString(".") { it.name } else ""

/** [docs] (with the optional [note] appended as a separate paragraph) as `///` lines — see [formatDocComment]. */
internal fun docLines(docs: List<DocComment>, note: String? = null, references: DocReferences? = null): List<String> {
    // Blank docs are dropped before the note is joined, so a note alone yields no empty leading
    // paragraph. For example, docs "a" with note "b" give "a\n\nb".
    val text = listOfNotNull(docs.joinToString("\n") { it.text }.trim().takeIf { it.isNotEmpty() }, note)
        .joinToString("\n\n")
    // Without this check, an empty text would still produce one bare `///` line, because an empty
    // string has one line.
    return if (text.isEmpty()) emptyList() else formatDocComment(text, references)
}

// Escapes the text for the `///` markdown doc form, translating references through [references] when
// given, and prefixes every line with `///`.
internal fun formatDocComment(text: String, references: DocReferences? = null): List<String> {
    val escaped = DocMarkdownEscaper.escape(text) { site: DocReferenceSite -> references?.translationOf(site, text) }
    return neutralizeLexicalHazards(escaped).lines().map { if (it.isEmpty()) "///" else "/// $it" }
}

// javac translates `\uXXXX` escapes before it tokenizes comments, so such a sequence in a `///` line
// would still be decoded. A backslash that would open one is written as `\u005c`; the backslash it
// yields cannot start another escape, so the text renders unchanged but is no longer decoded.
private const val ESCAPED_BACKSLASH = "\\u005c"
internal fun neutralizeLexicalHazards(text: String): String {
    var t = text
    // Carriage returns are removed first, so neither a CRLF nor a lone CR splits the output lines.
    if (t.contains('\r')) t = t.replace("\r", "")      // carriage returns are dropped
    if (!t.contains("\\u")) return t
    val sb = StringBuilder(t.length)
    // A `\u` opens an escape only when preceded by an even number of backslashes.
    var trailingBackslash = 0
    for (i in t.indices) {
        val c = t[i]
        val opensScalar = c == '\\' && trailingBackslash % 2 == 0 &&
            i + 1 < t.length && t[i + 1] == 'u'
        when {
            opensScalar -> { sb.append(ESCAPED_BACKSLASH); trailingBackslash = 0 }
            // Runs of backslashes are counted so the parity test knows whether the next one is
            // escaped.
            c == '\\' -> { sb.append(c); trailingBackslash++ }
            else -> { sb.append(c); trailingBackslash = 0 }
        }
    }
    return sb.toString()
}
