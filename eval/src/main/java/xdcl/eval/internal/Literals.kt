/*
 * Turns schema literals into resolved values and checks them against resolved types and refinement
 * predicates, and formats pieces of diagnostics. DefaultLiteral.bind first asks kindMatches
 * whether the literal's primitive kind fits. For a refinement it then asks
 * RefinementChecker.satisfies. For a union it returns the value bound by the first branch that
 * accepts it, so a value rejected by one refined branch can still bind a later branch.
 * RefinementChecker maps a string to its length when the subject is Length, orders same-kind
 * values, and builds violation messages with set-member suggestions. No state is kept between
 * calls.
 */
package xdcl.eval.internal

import java.util.regex.PatternSyntaxException
import xdcl.eval.DidYouMean
import xdcl.eval.PrimitiveKind
import xdcl.eval.ResolvedBoolLiteral
import xdcl.eval.ResolvedComparison
import xdcl.eval.ResolvedComparisonOp
import xdcl.eval.ResolvedExtension
import xdcl.eval.ResolvedFloatLiteral
import xdcl.eval.ResolvedIntLiteral
import xdcl.eval.ResolvedLiteral
import xdcl.eval.ResolvedMatches
import xdcl.eval.ResolvedPredicate
import xdcl.eval.ResolvedPredicateSubject
import xdcl.eval.ResolvedPrimitive
import xdcl.eval.ResolvedRangeMembership
import xdcl.eval.ResolvedRefinement
import xdcl.eval.ResolvedSetMembership
import xdcl.eval.ResolvedStringLiteral
import xdcl.eval.ResolvedSymbolLiteral
import xdcl.eval.ResolvedType
import xdcl.eval.ResolvedUnion
import xdcl.eval.renderRefinementInlayLabel
import xdcl.eval.renderResolvedLiteral
import xdcl.schema.ast.BoolLiteral
import xdcl.schema.ast.FloatLiteral
import xdcl.schema.ast.IntLiteral
import xdcl.schema.ast.LiteralValue
import xdcl.schema.ast.StringLiteral
import xdcl.schema.ast.SymbolLiteral
import xdcl.text.SourceMap
import xdcl.text.locationPrefix
import xdcl.schema.ast.PrimitiveKind as AstPrimitiveKind

/** The kind of a schema literal. */
internal fun getPrimitiveKind(literal: LiteralValue): PrimitiveKind = when (literal) {
    is IntLiteral -> PrimitiveKind.Int
    is FloatLiteral -> PrimitiveKind.Float
    is StringLiteral -> PrimitiveKind.String
    is SymbolLiteral -> PrimitiveKind.Symbol
    is BoolLiteral -> PrimitiveKind.Bool
}

/**
 * The mapping goes by constant name, so valueOf throws IllegalArgumentException if the eval enum
 * has no constant spelled like the AST one.
 */
internal fun getResolved(astKind: AstPrimitiveKind): PrimitiveKind = PrimitiveKind.valueOf(astKind.name)

/** The reason a pattern failed to compile, without the multi-line caret picture. */
internal fun regexErrorDescription(e: Throwable): String = when (e) {
    is PatternSyntaxException -> if (e.index >= 0) "${e.description} near index ${e.index}" else e.description
    else -> e.message ?: e.javaClass.simpleName
}

/** `doc.xdsl:3:1`: where [extension] is declared. */
internal fun formatLocation(extension: ResolvedExtension, sourceMaps: Map<String, SourceMap>): String {
    // A document without a source map throws IllegalStateException here rather than yielding a
    // partial location.
    val map = sourceMaps[extension.declaredIn] ?: error("missing source map for ${extension.declaredIn}")
    // The stored offset is resolved through the document's map, and locationPrefix renders the
    // result as name:line:column.
    return locationPrefix(extension.declaredIn, map.resolve(extension.declaredAt))
}

/** `A and B` for two, `A, B, and C` for more. */
internal fun oxfordList(items: List<String>): String = when (items.size) {
    // An empty list gives an empty string, not a stray "and".
    0 -> ""
    1 -> items[0]
    // Two items take no comma: ["a", "b"] gives "a and b". Three fall to the else branch: "a, b,
    // and c".
    2 -> "${items[0]} and ${items[1]}"
    else -> items.dropLast(1).joinToString(", ") + ", and " + items.last()
}

/** Earliest declaration first: by document, then by offset. */
internal fun List<ResolvedExtension>.sortedByDeclarationSite(): List<ResolvedExtension> =
    sortedWith(compareBy({ it.declaredIn }, { it.declaredAt }))

/** How a `default =` literal meets its property's type. */
internal object DefaultLiteral {
    /** The literal as a resolved value. */
    fun effective(literal: LiteralValue): ResolvedLiteral = when (literal) {
        is IntLiteral -> ResolvedIntLiteral(literal.value)
        is FloatLiteral -> ResolvedFloatLiteral(literal.value)
        is StringLiteral -> ResolvedStringLiteral(literal.value)
        is SymbolLiteral -> ResolvedSymbolLiteral(literal.value)
        is BoolLiteral -> ResolvedBoolLiteral(literal.value)
    }

    /** True when the literal's kind fits [type]: its primitive, a refinement's base, or a union branch. */
    fun kindMatches(literal: LiteralValue, type: ResolvedType): Boolean = when (type) {
        is ResolvedPrimitive -> type.kind == getPrimitiveKind(literal)
        is ResolvedRefinement -> type.base.kind == getPrimitiveKind(literal)
        is ResolvedUnion -> type.branches.any { kindMatches(literal, it) }
        else -> false
    }

    /** The literal's value when it fits [type] in kind and refinement, else null. */
    fun bind(literal: LiteralValue, type: ResolvedType): ResolvedLiteral? = when (type) {
        is ResolvedPrimitive -> if (kindMatches(literal, type)) effective(literal) else null
        is ResolvedRefinement -> effective(literal).takeIf {
            // && short-circuits, so a literal of the wrong kind never reaches the predicate. A
            // string default for an Int-based refinement yields null here.
            kindMatches(literal, type) && RefinementChecker.satisfies(it, type.predicate)
        }
        is ResolvedUnion -> type.branches.firstNotNullOfOrNull { bind(literal, it) }
        else -> null
    }

    /** The refinement of [type] (itself or a union branch) whose base kind the literal has. */
    fun firstKindCompatibleRefinement(literal: LiteralValue, type: ResolvedType): ResolvedRefinement? = when (type) {
        is ResolvedRefinement -> type.takeIf { kindMatches(literal, it) }
        is ResolvedUnion -> type.branches.firstNotNullOfOrNull { firstKindCompatibleRefinement(literal, it) }
        else -> null
    }
}

/** Checks values against refinement predicates. */
internal object RefinementChecker {
    /**
     * If compare finds the pair incomparable it returns null, which becomes false for every
     * operator, NEQ included. For a range, a failed comparison counts as below lo (-1) or above hi
     * (1), so incomparable bounds reject. Matches accepts only strings, compiles the pattern on
     * each call, and Regex.matches needs the whole string to match.
     */
    fun satisfies(value: ResolvedLiteral, predicate: ResolvedPredicate): Boolean = when (predicate) {
        is ResolvedComparison -> compare(subject(value, predicate.subject), predicate.value)?.let { c ->
            when (predicate.op) {
                // c is the sign of subject versus operand. A value of 2 against `< 3` gives a
                // negative c, so LT holds.
                ResolvedComparisonOp.EQ -> c == 0
                ResolvedComparisonOp.NEQ -> c != 0
                ResolvedComparisonOp.LT -> c < 0
                ResolvedComparisonOp.LE -> c <= 0
                ResolvedComparisonOp.GT -> c > 0
                ResolvedComparisonOp.GE -> c >= 0
            }
        } ?: false
        is ResolvedRangeMembership -> subject(value, predicate.subject).let { v ->
            (compare(v, predicate.lo) ?: -1) >= 0 && (compare(v, predicate.hi) ?: 1) <= 0
        }
        is ResolvedSetMembership -> value in predicate.values
        is ResolvedMatches -> value is ResolvedStringLiteral && Regex(predicate.pattern).matches(value.value)
    }

    /** `default value 0 violates refinement 'Port' (in 1..65535)`, with a did-you-mean for a set member. */
    fun violationMessage(value: ResolvedLiteral, refinement: ResolvedRefinement, what: String): String =
        "$what ${renderResolvedLiteral(value)} violates refinement '${refinement.aliasName.last}' " +
            "(${renderRefinementInlayLabel(refinement.predicate)})" +
            DidYouMean.formatSuffix(suggestionNames(value, refinement.predicate)).orEmpty()

    /** The set members close to [value] when [predicate] is a set membership. */
    fun suggestionNames(value: ResolvedLiteral, predicate: ResolvedPredicate): List<String> {
        // Only set-membership predicates offer suggestions. Ranges, comparisons and patterns add
        // no suffix.
        if (predicate !is ResolvedSetMembership) return emptyList()
        // Only strings and symbols have text to compare, so an Int outside a set gets no
        // suggestions.
        val text = textOf(value) ?: return emptyList()
        // Members with no text, such as ints, floats and bools, are dropped from the candidates.
        return DidYouMean.suggestNames(text, predicate.values.mapNotNull(::textOf))
    }

    private fun textOf(literal: ResolvedLiteral): String? = when (literal) {
        is ResolvedStringLiteral -> literal.value
        is ResolvedSymbolLiteral -> literal.value
        else -> null
    }

    /**
     * With a Length subject a string is replaced by its length in UTF-16 code units, so "hello"
     * meets `length >= 3` as 5.
     */
    private fun subject(value: ResolvedLiteral, subject: ResolvedPredicateSubject): ResolvedLiteral =
        if (subject == ResolvedPredicateSubject.Length && value is ResolvedStringLiteral) {
            ResolvedIntLiteral(value.value.length.toLong())
        } else {
            // Any other value, including a non-string under a Length subject, is compared as
            // itself.
            value
        }

    /**
     * Same-kind pairs use the natural order of their values.
     */
    private fun compare(a: ResolvedLiteral, b: ResolvedLiteral): Int? = when {
        a is ResolvedIntLiteral && b is ResolvedIntLiteral -> a.value.compareTo(b.value)
        a is ResolvedFloatLiteral && b is ResolvedFloatLiteral -> a.value.compareTo(b.value)
        // String and symbol order is by UTF-16 char values, so "Z" sorts before "a".
        a is ResolvedStringLiteral && b is ResolvedStringLiteral -> a.value.compareTo(b.value)
        a is ResolvedSymbolLiteral && b is ResolvedSymbolLiteral -> a.value.compareTo(b.value)
        else -> if (a == b) 0 else null
    }
}
