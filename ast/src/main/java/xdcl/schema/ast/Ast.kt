/*
 * Defines the schema syntax tree built by the schema parser. Every node implements Node with
 * source offsets, and declarations add a name and doc comments through TopLevelDecl. Type
 * expressions, predicates and literals each form a closed family under a sealed interface. The
 * tree keeps names as written: types stay QualifiedName inside TypeRef, and only one-part names
 * matching a PrimitiveKind become PrimitiveType. Because the interfaces are sealed, adding a case
 * makes every exhaustive `when` over that interface fail to compile until the new case is handled.
 */
package xdcl.schema.ast

/** A schema syntax node: [loc] and [endLoc] are source offsets, [endLoc] exclusive. */
sealed interface Node {
    val loc: Int
    val endLoc: Int
}

/**
 * One identifier token, with name holding its text as written.
 */
data class Identifier(val name: String, override val loc: Int, override val endLoc: Int) : Node

/**
 * A dotted name: loc is the start of its first part and endLoc the end of its last. The parser
 * always builds it with at least one part.
 */
data class QualifiedName(val parts: List<Identifier>, override val loc: Int, override val endLoc: Int) : Node

/** One run of `///` lines: their content joined by `\n`; [loc] is the offset of the first `///`. */
data class DocComment(val text: String, override val loc: Int, override val endLoc: Int) : Node

data class PackageDecl(val name: QualifiedName, override val loc: Int, override val endLoc: Int) : Node

data class ImportDecl(val name: QualifiedName, override val loc: Int, override val endLoc: Int) : Node

/**
 * The whole file, from offset 0; pkg is null when no `package` clause is written.
 */
data class SchemaFile(
    val pkg: PackageDecl?,
    val imports: List<ImportDecl>,
    val decls: List<TopLevelDecl>,
    override val loc: Int,
    override val endLoc: Int,
) : Node

/** A top-level declaration; [loc] is at its keyword. */
sealed interface TopLevelDecl : Node {
    val name: Identifier
    /**
     * The doc runs taken from the declaration's first token.
     */
    val docs: List<DocComment>
}

/** The `root name { … }` part of a template or extension. */
data class RootDecl(
    val rootName: Identifier,
    val properties: List<PropertyDecl>,
    override val loc: Int,
    override val endLoc: Int,
) : Node

/**
 * `template Name root R : traits { … }`; the properties are held in root.properties, not on the
 * template itself.
 */
data class TemplateDecl(
    override val name: Identifier,
    val root: RootDecl,
    val traits: List<TypeRef>,
    override val docs: List<DocComment>,
    override val loc: Int,
    override val endLoc: Int,
) : TopLevelDecl

/**
 * targetTraits are the names after `on`, kept apart from the traits after ':'.
 */
data class ExtensionDecl(
    override val name: Identifier,
    val root: RootDecl,
    val traits: List<TypeRef>,
    val targetTraits: List<TypeRef>,
    override val docs: List<DocComment>,
    override val loc: Int,
    override val endLoc: Int,
) : TopLevelDecl

/**
 * A record holds its properties directly, since it has no root.
 */
data class RecordDecl(
    override val name: Identifier,
    val properties: List<PropertyDecl>,
    val traits: List<TypeRef>,
    override val docs: List<DocComment>,
    override val loc: Int,
    override val endLoc: Int,
) : TopLevelDecl

data class TraitDecl(
    override val name: Identifier,
    val properties: List<PropertyDecl>,
    override val docs: List<DocComment>,
    override val loc: Int,
    override val endLoc: Int,
) : TopLevelDecl

/**
 * type is the alias body, the only place the parser produces a UnionType or RefinedType.
 */
data class TypeAliasDecl(
    override val name: Identifier,
    val type: TypeExpr,
    override val docs: List<DocComment>,
    override val loc: Int,
    override val endLoc: Int,
) : TopLevelDecl

/**
 * optional is set by a '?' after the type, and default is the literal after '=', or null. Neither
 * is checked against the type by the parser.
 */
data class PropertyDecl(
    val name: Identifier,
    val type: TypeExpr,
    val optional: Boolean,
    val default: LiteralValue?,
    val docs: List<DocComment>,
    override val loc: Int,
    override val endLoc: Int,
) : Node

/**
 * The parser matches entry names exactly against source text, so renaming an entry changes which
 * type names count as primitive.
 */
enum class PrimitiveKind { Int, Float, String, Symbol, Bool }

sealed interface TypeExpr : Node

/**
 * A named type that is not a primitive, left unresolved.
 */
data class TypeRef(val name: QualifiedName, override val loc: Int, override val endLoc: Int) : TypeExpr

data class PrimitiveType(val kind: PrimitiveKind, override val loc: Int, override val endLoc: Int) : TypeExpr

data class ListType(val element: TypeExpr, override val loc: Int, override val endLoc: Int) : TypeExpr

/**
 * Built from `[K: V]`, where the key and value may be any type expressions.
 */
data class MapType(val key: TypeExpr, val value: TypeExpr, override val loc: Int, override val endLoc: Int) : TypeExpr

/** One branch of a union with the doc comments written before it. */
data class UnionBranch(
    val type: TypeExpr,
    val docs: List<DocComment>,
    override val loc: Int,
    override val endLoc: Int,
) : Node

/**
 * Always built with at least one branch, and only the first branch may lack a leading '|'.
 */
data class UnionType(val branches: List<UnionBranch>, override val loc: Int, override val endLoc: Int) : TypeExpr

/**
 * `base where predicate`, holding exactly one predicate.
 */
data class RefinedType(
    val base: TypeExpr,
    val predicate: Predicate,
    override val loc: Int,
    override val endLoc: Int,
) : TypeExpr

/**
 * Length comes from the 'length' keyword before the predicate; otherwise the subject is Value.
 */
enum class PredicateSubject { Value, Length }

enum class ComparisonOp { EQ, NEQ, LT, LE, GT, GE }

sealed interface Predicate : Node

/**
 * `op literal`; for example, `length >= 1` gives subject Length, op GE and value 1.
 */
data class ComparisonPredicate(
    val subject: PredicateSubject,
    val op: ComparisonOp,
    val value: LiteralValue,
    override val loc: Int,
    override val endLoc: Int,
) : Predicate

/**
 * `in lo..hi`, with both bounds kept as written.
 */
data class RangeMembershipPredicate(
    val subject: PredicateSubject,
    val lo: LiteralValue,
    val hi: LiteralValue,
    override val loc: Int,
    override val endLoc: Int,
) : Predicate

/**
 * `in [a, b]`; it has no subject because the parser allows a set only on the value.
 */
data class SetMembershipPredicate(val values: List<LiteralValue>, override val loc: Int, override val endLoc: Int) : Predicate

/**
 * The pattern keeps the string token's value and its position.
 */
data class MatchesPredicate(val pattern: StringLiteral, override val loc: Int, override val endLoc: Int) : Predicate

sealed interface LiteralValue : Node

/**
 * Holds a Long value; digit runs outside Long's range fail in the parser.
 */
data class IntLiteral(val value: Long, override val loc: Int, override val endLoc: Int) : LiteralValue

data class FloatLiteral(val value: Double, override val loc: Int, override val endLoc: Int) : LiteralValue

data class StringLiteral(val value: String, override val loc: Int, override val endLoc: Int) : LiteralValue

/**
 * A single identifier other than true or false.
 */
data class SymbolLiteral(val value: String, override val loc: Int, override val endLoc: Int) : LiteralValue

data class BoolLiteral(val value: Boolean, override val loc: Int, override val endLoc: Int) : LiteralValue
