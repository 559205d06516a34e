package xdcl.eval

import xdcl.schema.ast.LiteralValue

/** A qualified declaration name: package parts then the simple name. */
data class QName(val parts: List<String>) {
    /**
     * Throws NoSuchElementException when parts is empty, so every QName read for its last name
     * needs at least one part.
     */
    val last: String get() = parts.last()

    /**
     * Joins with dots, so parts a, b, Node render as a.b.Node. Sorting and messages that use this
     * text depend on that form.
     */
    override fun toString(): String = parts.joinToString(".")
}

enum class PrimitiveKind { Int, Float, String, Symbol, Bool }

/** A schema type after name resolution. */
sealed interface ResolvedType

data class ResolvedPrimitive(val kind: PrimitiveKind) : ResolvedType

data class ResolvedList(val element: ResolvedType) : ResolvedType

data class ResolvedMap(val key: ResolvedType, val value: ResolvedType) : ResolvedType

/** The `default` type: a rule `target { … }` in a `[default]` or `[String: default]` slot. */
data object ResolvedDefaultRule : ResolvedType

/** A template, record or extension: a scope that extensions can apply to. */
sealed interface ExtensibleScope {
    val qname: QName
    val traits: Set<ResolvedTrait>
}

/** A record; filled in while the registry is built, so it compares by [qname] only. */
class ResolvedRecord(override val qname: QName) : ResolvedType, ExtensibleScope {
    var properties: List<ResolvedProperty> = emptyList()
    override var traits: Set<ResolvedTrait> = emptySet()

    /**
     * Equality ignores properties and traits, so a record can sit in a set or map key before those
     * are assigned without its hash changing.
     */
    override fun equals(other: Any?): Boolean = other is ResolvedRecord && other.qname == qname

    override fun hashCode(): Int = qname.hashCode()

    override fun toString(): String = "ResolvedRecord($qname)"
}

/** A trait; filled in while the registry is built, so it compares by [qname] only. */
class ResolvedTrait(val qname: QName) {
    var properties: List<ResolvedProperty> = emptyList()

    /**
     * As with records, assigning properties later never changes this trait's equality or hash.
     */
    override fun equals(other: Any?): Boolean = other is ResolvedTrait && other.qname == qname

    override fun hashCode(): Int = qname.hashCode()

    override fun toString(): String = "ResolvedTrait($qname)"
}

/** A union alias; [branchDocs] is empty or holds each branch's doc texts. */
data class ResolvedUnion(
    val qname: QName,
    val branches: List<ResolvedType>,
    val branchDocs: List<List<String>>,
) : ResolvedType {
    val aliasName: QName get() = qname
}

data class ResolvedRefinement(
    val qname: QName,
    val base: ResolvedPrimitive,
    val predicate: ResolvedPredicate,
) : ResolvedType {
    val aliasName: QName get() = qname
}

/**
 * As a data class, equality includes properties and traits. The traits compare by qname only.
 */
data class ResolvedTemplate(
    override val qname: QName,
    val rootName: String,
    val properties: List<ResolvedProperty>,
    override val traits: Set<ResolvedTrait>,
) : ResolvedType, ExtensibleScope {
    val rootProperties: List<ResolvedProperty> get() = properties
}

/**
 * As a data class, equality and hash use only the constructor values. targetTraitArray and
 * targetScopes are outside them, so reassigning targetScopes leaves an extension's equality
 * unchanged.
 */
data class ResolvedExtension(
    override val qname: QName,
    val rootName: String,
    val properties: List<ResolvedProperty>,
    override val traits: Set<ResolvedTrait>,
    val targetTraits: Set<ResolvedTrait>,
    val declaredAt: Int,
    val declaredIn: String,
    val declSiteLocation: Int,
) : ResolvedType, ExtensibleScope {
    val rootProperties: List<ResolvedProperty> get() = properties

    /** The target traits as an array, for iteration without an iterator. */
    val targetTraitArray: Array<ResolvedTrait> = targetTraits.toTypedArray()

    /** The scopes this extension may apply to; empty means any scope carrying its target traits. */
    var targetScopes: Set<ExtensibleScope> = emptySet()
}

/**
 * Equality covers every field, including loc and documentName, so the same name and type declared
 * at two places are unequal.
 */
data class ResolvedProperty(
    val name: String,
    val type: ResolvedType,
    val optional: Boolean,
    val default: LiteralValue?,
    val loc: Int,
    val documentName: String,
)

/**
 * Length makes a comparison or range test apply to the value's length instead of the value itself.
 */
enum class ResolvedPredicateSubject { Value, Length }

enum class ResolvedComparisonOp { EQ, NEQ, LT, LE, GT, GE }

sealed interface ResolvedPredicate

data class ResolvedComparison(
    val subject: ResolvedPredicateSubject,
    val op: ResolvedComparisonOp,
    val value: ResolvedLiteral,
) : ResolvedPredicate

data class ResolvedRangeMembership(
    val subject: ResolvedPredicateSubject,
    val lo: ResolvedLiteral,
    val hi: ResolvedLiteral,
) : ResolvedPredicate

data class ResolvedSetMembership(val values: List<ResolvedLiteral>) : ResolvedPredicate

data class ResolvedMatches(val pattern: String) : ResolvedPredicate

sealed interface ResolvedLiteral

data class ResolvedIntLiteral(val value: Long) : ResolvedLiteral

data class ResolvedFloatLiteral(val value: Double) : ResolvedLiteral

data class ResolvedStringLiteral(val value: String) : ResolvedLiteral

data class ResolvedSymbolLiteral(val value: String) : ResolvedLiteral

data class ResolvedBoolLiteral(val value: Boolean) : ResolvedLiteral

/** Ints, floats and bools plainly, strings quoted, symbols bare. */
fun renderResolvedLiteral(literal: ResolvedLiteral): String = when (literal) {
    is ResolvedIntLiteral -> literal.value.toString()
    is ResolvedFloatLiteral -> literal.value.toString()
    is ResolvedStringLiteral -> "\"${literal.value}\""
    is ResolvedSymbolLiteral -> literal.value
    is ResolvedBoolLiteral -> literal.value.toString()
}
