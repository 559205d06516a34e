package xdcl.eval

/**
 * This comparison operator's surface symbol (`==` / `!=` / `<` / `<=` / `>` / `>=`).
 */
val ResolvedComparisonOp.symbol: String
    get() = when (this) {
        // Each operator maps to exactly one symbol; the `when` is exhaustive, so a new operator
        // constant fails to compile until it gets a symbol here.
        ResolvedComparisonOp.EQ -> "=="
        ResolvedComparisonOp.NEQ -> "!="
        ResolvedComparisonOp.LT -> "<"
        ResolvedComparisonOp.LE -> "<="
        ResolvedComparisonOp.GT -> ">"
        ResolvedComparisonOp.GE -> ">="
    }

/**
 * Renders a [ResolvedType] as a compact, single-token type name.
 * Recursive composites show as `[element]` (list) / `[key: value]` (map). The
 * [ResolvedDefaultRule] sentinel renders as the keyword `default`.
 */
fun renderTypeName(type: ResolvedType): String = when (type) {
    is ResolvedPrimitive -> type.kind.name
    is ResolvedList -> "[${renderTypeName(type.element)}]"
    is ResolvedMap -> "[${renderTypeName(type.key)}: ${renderTypeName(type.value)}]"
    is ResolvedRecord -> type.qname.last
    is ResolvedUnion -> type.aliasName.last
    is ResolvedTemplate -> type.qname.last
    is ResolvedExtension -> type.qname.last
    is ResolvedRefinement -> type.aliasName.last
    // The sentinel renders as a keyword rather than a declared name, so a rendered `default`
    // cannot be told apart from a user type with that last name segment.
    ResolvedDefaultRule -> DEFAULT_TYPE_NAME
}

/** The type name rendered for [ResolvedDefaultRule]. */
const val DEFAULT_TYPE_NAME = "default"

/**
 * True when this type contains [ResolvedDefaultRule]: directly, inside list/map type
 * arguments, or in a union branch. Records, templates, extensions, refinements and
 * primitives are not looked into.
 */
fun ResolvedType.containsDefaultRule(): Boolean = when (this) {
    // Only this arm returns true; every other check recurses into type arguments or union branches
    // until it reaches this sentinel or a non-inspected type.
    ResolvedDefaultRule -> true
    is ResolvedList -> element.containsDefaultRule()
    is ResolvedMap -> key.containsDefaultRule() || value.containsDefaultRule()
    is ResolvedUnion -> branches.any { it.containsDefaultRule() }
    is ResolvedPrimitive, is ResolvedRecord, is ResolvedTemplate,
    is ResolvedExtension, is ResolvedRefinement -> false
}

/**
 * True when this trait declares at least one property and every one of them contains
 * [ResolvedDefaultRule].
 */
fun ResolvedTrait.isQuotationOnly(): Boolean =
    properties.isNotEmpty() && properties.all { it.type.containsDefaultRule() }

/**
 * Renders a resolved refinement predicate [p] as a compact inlay-hint label; length
 * predicates are prefixed with `length`.
 */
fun renderRefinementInlayLabel(p: ResolvedPredicate): String = when (p) {
    is ResolvedComparison -> when (p.subject) {
        // Value comparisons drop the subject, so `< 5` means the value itself, while the Length
        // arm reads `length < 5`.
        ResolvedPredicateSubject.Value -> "${p.op.symbol} ${renderResolvedLiteral(p.value)}"
        // The bound goes through renderResolvedLiteral, so an int length bound shows bare: LE with
        // 64 gives `length <= 64`.
        ResolvedPredicateSubject.Length -> "length ${p.op.symbol} ${renderResolvedLiteral(p.value)}"
    }
    is ResolvedRangeMembership -> when (p.subject) {
        // Ranges render with `..` between the two literals, for example `in 1..10`; both bounds
        // are shown as given, with no inclusivity marker.
        ResolvedPredicateSubject.Value ->
            "in ${renderResolvedLiteral(p.lo)}..${renderResolvedLiteral(p.hi)}"
        // Same layout as the value range with a `length` prefix, for example `length in 0..255`.
        ResolvedPredicateSubject.Length ->
            "length in ${renderResolvedLiteral(p.lo)}..${renderResolvedLiteral(p.hi)}"
    }
    is ResolvedSetMembership -> "in [${p.values.joinToString(", ") { renderResolvedLiteral(it) }}]"
    is ResolvedMatches -> "matches \"${p.pattern}\""
}

/**
 * The properties this scope declares: the root properties of a template or extension,
 * the properties of a record.
 */
val ExtensibleScope.declaredProperties: List<ResolvedProperty>
    get() = when (this) {
        is ResolvedTemplate -> rootProperties
        is ResolvedRecord -> properties
        is ResolvedExtension -> rootProperties
    }

/**
 * The lowercase kind keyword used in scope labels ("template", "record", "extension").
 */
val ExtensibleScope.kindLabel: String
    get() = when (this) {
        is ResolvedTemplate -> "template"
        is ResolvedRecord -> "record"
        is ResolvedExtension -> "extension"
    }

/**
 * The scope's `kind name` label.
 */
val ExtensibleScope.scopeLabel: String
    get() = "$kindLabel ${qname.last}"
