package xdcl.conventions

/** Java spellings of schema names. */
object JavaNames {
    /**
     * Java keywords plus the literals `true`, `false`, `null` and `_`. Contextual words such as
     * `record`, `var` or `sealed` are not in the set and pass through unchanged.
     */
    private val RESERVED = setOf(
        "abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class", "const",
        "continue", "default", "do", "double", "else", "enum", "extends", "final", "finally", "float",
        "for", "goto", "if", "implements", "import", "instanceof", "int", "interface", "long", "native",
        "new", "package", "private", "protected", "public", "return", "short", "static", "strictfp",
        "super", "switch", "synchronized", "this", "throw", "throws", "transient", "try", "void",
        "volatile", "while", "true", "false", "null", "_",
    )

    /** [name] as a legal Java identifier: a keyword, `_` or literal gets a trailing `_`. */
    fun javaName(name: String): String = if (name in RESERVED) "${name}_" else name

    /**
     * For example, `2b`, `a-b` and `class` all fail this test, while `class_` passes.
     */
    private fun isIdentifier(s: String): Boolean =
        s.isNotEmpty() && Character.isJavaIdentifierStart(s[0]) && s.all(Character::isJavaIdentifierPart) && s !in RESERVED

    fun isLegalPackageSegment(segment: String): Boolean = isIdentifier(segment)

    /** Why [ref] is not a Java class reference, or null when every dotted segment is a legal identifier. */
    fun classRefProblem(ref: String): String? {
        // Splitting on `.` turns `a..b` or a trailing dot into an empty segment, which fails the
        // test. Only the first bad segment is reported.
        val bad = ref.split('.').firstOrNull { !isIdentifier(it) } ?: return null
        return "'$ref' is not a valid Java class reference: '$bad' is not a legal Java identifier"
    }
}
