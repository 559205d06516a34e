package xdcl.eval.internal

/**
 * A conservative check for regex patterns that risk catastrophic backtracking
 * under a backtracking engine such as `java.util.regex`. [problem] returns null
 * only when the pattern contains no construct it recognises as dangerous.
 *
 * Two dangerous shapes are detected (the standard "nested unbounded" forms):
 *  1. an **unbounded quantifier over a group whose body itself contains an
 *     unbounded quantifier** — `(a+)+`, nested repeats that compound on one
 *     string, the classic exponential case;
 *  2. an **unbounded quantifier over a group that can match empty, or whose
 *     alternation branches can start with the same character** — `(a|a?b)+`,
 *     `(ab|ac)*`, `(\w|\d)+`: the repeat's split points / branch choice multiply.
 *
 * A bounded repeat — `(a?){3}`, `(a{2}){3}`, `((ab)?){3}` — is not flagged itself;
 * only the groups inside it are checked. A pattern nested deeper than
 * [MAX_GROUP_DEPTH] groups is rejected outright.
 */
internal object SafeRegexLint {

    /** A human reason the [pattern] is rejected as risking catastrophic
     *  backtracking, or null if it is (conservatively) considered safe. */
    fun problem(pattern: String): String? {
        val root = try {
            Parser(pattern).parse()
        } catch (tooDeep: TooDeep) {
            // Too deeply nested for the recursive parser: its structure can't be
            // proven safe, so reject rather than risk a StackOverflowError.
            return TOO_DEEP
        }
        return danger(root)
    }

    /** Reasons a pattern is rejected. */
    const val NESTED_QUANTIFIER = "nested unbounded quantifier"
    const val OVERLAPPING_ALTERNATION = "quantified alternation with overlapping branches"
    const val NULLABLE_QUANTIFIED = "unbounded quantifier over a possibly-empty group"
    const val TOO_DEEP = "pattern too deeply nested to verify"

    /** Hard ceiling on group nesting; exceeding it rejects the pattern rather
     *  than overflowing the (recursive) parser's stack. */
    private const val MAX_GROUP_DEPTH = 100

    /** The widest character range we still materialise into an exact set; beyond
     *  it we widen to wildcard (over-reject) rather than allocate / iterate an
     *  enormous set from a single class in a hostile pattern. */
    private const val RANGE_CAP = 256

    private class TooDeep : RuntimeException()

    // --- detection -----------------------------------------------------------

    /** Walks [alt] for the two dangerous shapes; recurses into every group. */
    private fun danger(alt: Alt): String? {
        for (seq in alt.branches) for (piece in seq.pieces) {
            val atom = piece.atom
            if (atom is Group) {
                if (piece.quant.unbounded) {
                    if (containsUnbounded(atom.body)) return NESTED_QUANTIFIER
                    // Checked only after the nested-quantifier test, so `(a+|a)+` reports
                    // NESTED_QUANTIFIER rather than an overlap reason.
                    overlapReason(atom.body)?.let { return it }
                }
                // Recurses even below bounded or unquantified groups, so `((a+)+){3}` is still
                // flagged through its inner group.
                danger(atom.body)?.let { return it }
            }
        }
        return null
    }

    /** Whether [alt] holds an unbounded quantifier anywhere (at any depth). */
    private fun containsUnbounded(alt: Alt): Boolean = alt.branches.any { seq ->
        seq.pieces.any { piece ->
            piece.quant.unbounded || (piece.atom is Group && containsUnbounded(piece.atom.body))
        }
    }

    /** Why the [body] of an unbounded quantifier risks catastrophic backtracking,
     *  or null if it does not look re-entrant on a single character. */
    private fun overlapReason(body: Alt): String? {
        // A nullable body lets each repeat split the input in many ways, e.g. `(a?)*` or `(|a)+`;
        // that is rejected before branch starts are compared.
        if (nullable(body)) return NULLABLE_QUANTIFIED
        val branches = body.branches.map(::firstSet)
        // Compares every pair of branches once; any two branches whose first sets share a char (or
        // where one is a wildcard) can each match the same next character.
        for (i in branches.indices) for (j in i + 1 until branches.size) {
            if (branches[i].overlaps(branches[j])) return OVERLAPPING_ALTERNATION
        }
        return null
    }

    // --- nullability ---------------------------------------------------------

    private fun nullable(alt: Alt): Boolean = alt.branches.any(::nullable)
    private fun nullable(seq: Seq): Boolean = seq.pieces.all(::nullable)
    private fun nullable(piece: Piece): Boolean =
        piece.quant.minZero || nullable(piece.atom)
    private fun nullable(atom: Atom): Boolean = when (atom) {
        is Unit -> !atom.consuming
        is Group -> atom.zeroWidth || nullable(atom.body)
    }

    // --- first-character sets ------------------------------------------------

    /** Union of every branch's [firstSet]. */
    private fun firstSet(alt: Alt): FirstSet =
        alt.branches.fold(FirstSet.EMPTY) { acc, seq -> union(acc, firstSet(seq)) }

    /** The characters a sequence can begin with: the first piece's first-set, plus
     *  the next piece's only while every earlier piece can match empty. */
    private fun firstSet(seq: Seq): FirstSet {
        var acc = FirstSet.EMPTY
        for (piece in seq.pieces) {
            acc = union(acc, firstSet(piece.atom))
            // Stops at the first piece that must consume a character; e.g. for `a?b+c` the set is
            // {a, b}, because `c` can only start once `b+` has matched at least once.
            if (!nullable(piece)) break
        }
        return acc
    }

    private fun firstSet(atom: Atom): FirstSet = when (atom) {
        is Unit -> atom.first
        is Group -> if (atom.zeroWidth) FirstSet.EMPTY else firstSet(atom.body)
    }

    // --- a tiny character-set describing the first char a body can begin with
    //     (or match at all, for an [Unit]); [wildcard] marks "any char" ----------

    private class FirstSet(val wildcard: Boolean, val chars: Set<Char>) {
        val isEmpty: Boolean get() = !wildcard && chars.isEmpty()

        /** Whether a string could plausibly start with a char matching both. An
         *  empty set stands for "matches nothing" and overlaps nothing; otherwise
         *  a wildcard overlaps anything, and two plain sets overlap iff some char
         *  is common. */
        fun overlaps(other: FirstSet): Boolean {
            // An empty set comes only from zero-width starts such as anchors or look-arounds, so
            // it can never collide with another branch.
            if (isEmpty || other.isEmpty) return false
            if (wildcard || other.wildcard) return true
            return chars.any { it in other.chars }
        }

        companion object {
            val EMPTY = FirstSet(false, emptySet())
            val WILDCARD = FirstSet(true, emptySet())
            fun of(vararg cs: Char) = FirstSet(false, cs.toSet())
            fun of(cs: Set<Char>) = FirstSet(false, cs)
        }
    }

    /**
     * Any wildcard absorbs the union; otherwise the result is the plain set union, e.g. {a} ∪ {b,
     * c} = {a, b, c}.
     */
    private fun union(a: FirstSet, b: FirstSet): FirstSet =
        if (a.wildcard || b.wildcard) FirstSet.WILDCARD else FirstSet.of(a.chars + b.chars)

    // --- a conservative recursive-descent parser ------------------------------

    private class Alt(val branches: List<Seq>)
    private class Seq(val pieces: List<Piece>)
    private class Piece(val atom: Atom, val quant: Quant)
    private sealed interface Atom
    /** [consuming] — whether the unit eats a character (false: anchor / zero-width
     *  escape). [first] — the characters it can match first. */
    private class Unit(val first: FirstSet, val consuming: Boolean) : Atom
    /** [zeroWidth] — the group consumes no input (look-around). */
    private class Group(val body: Alt, val zeroWidth: Boolean) : Atom
    private class Quant(val unbounded: Boolean, val minZero: Boolean)

    private val DIGITS = ('0'..'9').toSet()
    private val WORD = (('a'..'z') + ('A'..'Z') + ('0'..'9') + '_').toSet()
    private val SPACE = setOf(' ', '\t', '\n', '\u000B', '\u000C', '\r')

    /**
     * A lenient parse: it never fails on malformed input (only on excessive
     * nesting), so the fallthroughs below always prefer "consume and continue"
     * over throwing.
     */
    private class Parser(private val src: String) {
        private var pos = 0
        /** Nested-group depth, bounded so a pathological `(((((…` pattern can't
         *  overflow this recursive parser's stack; past the ceiling we bail out
         *  (reject) instead of recursing further. */
        private var depth = 0

        fun parse(): Alt = parseAlt()

        private fun parseAlt(): Alt {
            val branches = mutableListOf(parseSeq())
            while (pos < src.length && src[pos] == '|') { pos++; branches += parseSeq() }
            return Alt(branches)
        }

        private fun parseSeq(): Seq {
            val pieces = mutableListOf<Piece>()
            // Stops without consuming `|` or `)`; the caller (parseAlt or parseGroup) consumes
            // them, so a stray top-level `)` ends the parse and the rest of the pattern is not
            // examined.
            while (pos < src.length && src[pos] != '|' && src[pos] != ')') pieces += parsePiece()
            return Seq(pieces)
        }

        private fun parsePiece(): Piece {
            val atom = parseAtom()
            val quant = parseQuant()
            return Piece(atom, quant)
        }

        private fun parseAtom(): Atom = when (val c = src[pos]) {
            '(' -> parseGroup()
            '[' -> Unit(parseClass(), consuming = true)
            '\\' -> parseEscape()
            '.' -> { pos++; Unit(FirstSet.WILDCARD, consuming = true) }
            '^', '$' -> { pos++; Unit(FirstSet.EMPTY, consuming = false) }
            else -> { pos++; Unit(FirstSet.of(c), consuming = true) }
        }

        private fun parseGroup(): Group {
            depth++
            if (depth > MAX_GROUP_DEPTH) throw TooDeep()
            pos++                              // (
            var zeroWidth = false
            if (pos < src.length && src[pos] == '?') {
                // A `?` at the very end of the pattern reads as ' ', which falls to the else
                // branch and only skips the `?`.
                val n = src.getOrElse(pos + 1) { ' ' }
                when (n) {
                    '!', '=' -> { zeroWidth = true; pos += 2 }     // (?= (?!
                    '<' -> when (src.getOrElse(pos + 2) { ' ' }) {
                        '=', '!' -> { zeroWidth = true; pos += 3 } // (?<= (?<!
                        else -> { pos += 1; skipUntilGroupBodyStart() } // (?<name> — keep the body
                    }
                    ':' -> pos += 2                                 // (?: — non-capturing
                    else -> { pos += 1; if (n != ' ') skipUntilGroupBodyStart() } // (?flags-ish
                }
            }
            val body = parseAlt()
            // An unterminated group still leaves depth balanced, because the decrement below runs
            // either way.
            if (pos < src.length && src[pos] == ')') pos++ // else: unterminated — body absorbs the rest
            depth--
            return Group(body, zeroWidth)
        }

        /** Skip the `name`/`flags` header of a `(?…` construct up to the start of
         *  the group body: just past the first `:` or `>`, or up to a `)` that
         *  closes a header-only group. */
        private fun skipUntilGroupBodyStart() {
            while (pos < src.length) {
                when (src[pos]) {
                    ')' -> return       // header ended without a body — empty group
                    ':', '>' -> { pos++; return } // body starts here
                    else -> pos++
                }
            }
        }

        private fun parseEscape(): Atom {
            pos++                              // backslash
            if (pos >= src.length) return Unit(FirstSet.EMPTY, false)
            val c = src[pos]; pos++
            return when (c) {
                'd' -> Unit(FirstSet.of(DIGITS), true)
                'D', 'W', 'S' -> Unit(FirstSet.WILDCARD, true)
                'b', 'B', 'A', 'Z', 'G', 'z' -> Unit(FirstSet.EMPTY, false)
                'w' -> Unit(FirstSet.of(WORD), true)
                's' -> Unit(FirstSet.of(SPACE), true)
                else -> Unit(codedEscape(c) ?: FirstSet.of(c), true) // else a literal escape (\* \. \\ …)
            }
        }

        /** The first set of an escape that stands for another character than its letter, with
         *  [pos] past its letter: a control escape is its character; a hex, octal, control-letter,
         *  property, back-reference or other class escape (its argument skipped) is a wildcard
         *  (over-reject). Null for a literal escape. */
        private fun codedEscape(c: Char): FirstSet? = when (c) {
            'n' -> FirstSet.of('\n')
            't' -> FirstSet.of('\t')
            'r' -> FirstSet.of('\r')
            'f' -> FirstSet.of('\u000C')
            'a' -> FirstSet.of('\u0007')
            'e' -> FirstSet.of('\u001B')
            'x', 'p', 'P', 'k' -> {
                when {
                    src.getOrNull(pos) == '{' -> skipPast('}')   // \x{h…} \p{Name}
                    c == 'k' -> skipPast('>')                     // \k<name>
                    else -> pos = minOf(pos + (if (c == 'x') 2 else 1), src.length) // \xhh \pL
                }
                FirstSet.WILDCARD
            }
            'u' -> { pos = minOf(pos + 4, src.length); FirstSet.WILDCARD }
            'c' -> { pos = minOf(pos + 1, src.length); FirstSet.WILDCARD }
            in '0'..'9' -> { while (pos < src.length && src[pos].isDigit()) pos++; FirstSet.WILDCARD }
            'h', 'H', 'v', 'V', 'R', 'X' -> FirstSet.WILDCARD
            else -> null
        }

        private fun skipPast(close: Char) {
            while (pos < src.length && src[pos] != close) pos++
            if (pos < src.length) pos++
        }

        private fun parseClass(): FirstSet {
            pos++                              // [
            var negated = false
            if (pos < src.length && src[pos] == '^') { negated = true; pos++ }
            val chars = HashSet<Char>()
            // A leading ']' is a literal member.
            if (pos < src.length && src[pos] == ']') { chars += ']'; pos++ }
            var pendingRangeStart: Char? = null
            while (pos < src.length && src[pos] != ']') {
                val c = src[pos]
                if (c == '\\' && pos + 1 < src.length) {
                    val e = src[pos + 1]
                    pos += 2
                    when (e) {
                        'd' -> chars += DIGITS
                        'D', 'W', 'S' -> return consumeToClassEndThen(FirstSet.WILDCARD)
                        'w' -> chars += WORD
                        's' -> chars += SPACE
                        else -> {
                            val coded = codedEscape(e) ?: FirstSet.of(e)
                            if (coded.wildcard) return consumeToClassEndThen(FirstSet.WILDCARD)
                            chars += coded.chars
                        }
                    }
                    // Resetting the pending start means `\d-z` adds a literal '-' and 'z' instead
                    // of forming a range.
                    pendingRangeStart = null
                    continue
                }
                // A '-' right before `]`, or with no pending start, falls through and is added as
                // a literal.
                if (c == '-' && pendingRangeStart != null && pos + 1 < src.length && src[pos + 1] != ']') {
                    val lo = pendingRangeStart
                    val hi = src[pos + 1]
                    pos += 2
                    // Char subtraction yields an Int, so `hi - lo` is the span width; `a-z` gives
                    // 25, within RANGE_CAP.
                    if (hi >= lo && hi - lo <= RANGE_CAP) {
                        for (ch in lo..hi) chars += ch
                    } else {
                        // Inverted or oversized range: not worth materialising, so
                        // treat the whole class as a wildcard (over-reject).
                        return consumeToClassEndThen(FirstSet.WILDCARD)
                    }
                    pendingRangeStart = null
                    continue
                }
                chars += c
                pendingRangeStart = c
                pos++
            }
            if (pos < src.length) pos++        // ]
            return if (negated) FirstSet.WILDCARD else FirstSet.of(chars)
        }

        /** Skip the rest of a bracket class (through its closing `]`) and return
         *  [result]; used when the class is not modelled precisely. Escapes are
         *  honoured so an escaped `\]` doesn't end the class. */
        private fun consumeToClassEndThen(result: FirstSet): FirstSet {
            while (pos < src.length && src[pos] != ']') {
                if (src[pos] == '\\' && pos + 1 < src.length) pos += 2 else pos++
            }
            if (pos < src.length) pos++        // ]
            return result
        }

        private fun parseQuant(): Quant {
            if (pos >= src.length) return NONE
            val quant = when (src[pos]) {
                '*' -> { pos++; Quant(unbounded = true, minZero = true) }
                '+' -> { pos++; Quant(unbounded = true, minZero = false) }
                '?' -> { pos++; Quant(unbounded = false, minZero = true) }
                '{' -> parseBraceQuant() ?: return NONE
                else -> return NONE
            }
            // A trailing ? or + makes it reluctant/possessive — not something we
            // need to model, but consume it so it isn't re-parsed as a new piece.
            if (pos < src.length && (src[pos] == '?' || src[pos] == '+')) pos++
            return quant
        }

        /** Parses `{n}` / `{n,}` / `{n,m}` if well-formed; null (and the brace left
         *  as a literal char) otherwise — e.g. `a{z}`, which is not a valid
         *  quantifier, so it must not be treated as one. */
        private fun parseBraceQuant(): Quant? {
            val start = pos
            pos++                              // {
            val min = readInt() ?: run { pos = start; return null }
            var unbounded = false
            if (pos < src.length && src[pos] == ',') {
                pos++
                val max = readInt()
                // `{n,}` is unbounded; `{n,m}` with a count is bounded; `{n}` never reaches here
                // and stays bounded.
                if (max == null) unbounded = true
            }
            if (pos < src.length && src[pos] == '}') {
                pos++
                return Quant(unbounded, minZero = min == 0)
            }
            pos = start
            return null
        }

        private fun readInt(): Int? {
            val begin = pos
            while (pos < src.length && src[pos].isDigit()) pos++
            if (pos == begin) return null
            // Only the first 9 digits are read, so an absurd repeat count can't overflow.
            return src.substring(begin, minOf(pos, begin + 9)).toInt()
        }

        private companion object {
            /**
             * NONE is the exactly-once quantifier: neither unbounded nor allowing zero repeats.
             */
            val NONE = Quant(false, false)
        }
    }
}
