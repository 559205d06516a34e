/*
 * Turns schema text into a SchemaFile tree by recursive descent over tokens lexed with doc
 * comments kept. Parser.parse wraps either the tree or the first ParseFailure in a ParseResult.
 * SchemaParser reads an optional package, then imports, then declarations. The declaration kinds
 * share root(), traits(), refs() and body(), and each property's type goes through type(). Only
 * alias bodies go through aliasBody(), which adds unions via union() and refinements via
 * predicate() and literal(). Docs are copied from the first token of a declaration, property or
 * union bar, and node ends come from lastEnd() after the node's last token.
 */
package xdcl.schema

import xdcl.schema.ast.BoolLiteral
import xdcl.schema.ast.ComparisonOp
import xdcl.schema.ast.ComparisonPredicate
import xdcl.schema.ast.DocComment
import xdcl.schema.ast.ExtensionDecl
import xdcl.schema.ast.FloatLiteral
import xdcl.schema.ast.Identifier
import xdcl.schema.ast.ImportDecl
import xdcl.schema.ast.IntLiteral
import xdcl.schema.ast.ListType
import xdcl.schema.ast.LiteralValue
import xdcl.schema.ast.MapType
import xdcl.schema.ast.MatchesPredicate
import xdcl.schema.ast.PackageDecl
import xdcl.schema.ast.Predicate
import xdcl.schema.ast.PredicateSubject
import xdcl.schema.ast.PrimitiveKind
import xdcl.schema.ast.PrimitiveType
import xdcl.schema.ast.PropertyDecl
import xdcl.schema.ast.QualifiedName
import xdcl.schema.ast.RangeMembershipPredicate
import xdcl.schema.ast.RecordDecl
import xdcl.schema.ast.RefinedType
import xdcl.schema.ast.RootDecl
import xdcl.schema.ast.SchemaFile
import xdcl.schema.ast.SetMembershipPredicate
import xdcl.schema.ast.StringLiteral
import xdcl.schema.ast.SymbolLiteral
import xdcl.schema.ast.TemplateDecl
import xdcl.schema.ast.TopLevelDecl
import xdcl.schema.ast.TraitDecl
import xdcl.schema.ast.TypeAliasDecl
import xdcl.schema.ast.TypeExpr
import xdcl.schema.ast.TypeRef
import xdcl.schema.ast.UnionBranch
import xdcl.schema.ast.UnionType
import xdcl.text.Lexer
import xdcl.text.ParseError
import xdcl.text.ParseFailure
import xdcl.text.SourceMap
import xdcl.text.Token
import xdcl.text.TokenCursor
import xdcl.text.TokenKind

/** The outcome of parsing one `.xdsl` document; both cases carry its [sourceMap]. */
sealed interface ParseResult {
    val sourceMap: SourceMap

    data class Valid(val file: SchemaFile, override val sourceMap: SourceMap) : ParseResult

    data class Invalid(val errors: List<ParseError>, override val sourceMap: SourceMap) : ParseResult
}

/** Parses the schema language; a parse stops at the first error. */
object Parser {
    fun parse(documentName: String, source: String): ParseResult {
        val sourceMap = SourceMap(documentName, source)
        return try {
            // keepDocs = true makes the tokens carry the docs that decl(), property() and union()
            // read through peek().docs.
            ParseResult.Valid(SchemaParser(Lexer(source, keepDocs = true).tokens()).file(), sourceMap)
        } catch (e: ParseFailure) {
            ParseResult.Invalid(listOf(ParseError(e.loc, e.endLoc, e.message!!)), sourceMap)
        }
    }
}

private class SchemaParser(tokens: List<Token>) : TokenCursor(tokens) {
    fun file(): SchemaFile {
        // The package clause must come first, with imports directly after it. An `import` after
        // any declaration reaches decl() and fails there.
        val pkg = accept("package")?.let { kw -> qname().let { PackageDecl(it, kw.loc, it.endLoc) } }
        val imports = ArrayList<ImportDecl>()
        while (at("import")) {
            val kw = next()
            val name = qname()
            imports += ImportDecl(name, kw.loc, name.endLoc)
        }
        val decls = ArrayList<TopLevelDecl>()
        // Declarations are read until end of file, and the file spans from offset 0 to the end of
        // the end-of-file token.
        while (peek().kind != TokenKind.Eof) decls += decl()
        return SchemaFile(pkg, imports, decls, 0, peek().endLoc)
    }

    private fun decl(): TopLevelDecl {
        // Docs are taken from the keyword token before it is consumed. Docs on any later token of
        // the declaration are not attached to it.
        val docs = peek().docs
        val kw = peek()
        // Keywords match only on identifier tokens; any other kind of token falls to the error
        // branch.
        return when (kw.text.takeIf { kw.kind == TokenKind.Ident }) {
            "template" -> {
                next()
                val name = identifier("a template name")
                // The syntax is `template Name root R : T1, T2 { … }`. root() returns an empty
                // RootDecl, and the body's properties and closing end are copied into it, so the
                // properties live under root and the root spans from `root` to '}'.
                val root = root()
                val traits = traits()
                val body = root.copy(properties = body(), endLoc = lastEnd())
                TemplateDecl(name, body, traits, docs, kw.loc, lastEnd())
            }
            "extension" -> {
                next()
                val name = identifier("an extension name")
                // `on A, B` lists the target traits and must come before `root`. Without `on` the
                // list is empty.
                val targets = if (accept("on") != null) refs() else emptyList()
                val root = root()
                val traits = traits()
                val body = root.copy(properties = body(), endLoc = lastEnd())
                ExtensionDecl(name, body, traits, targets, docs, kw.loc, lastEnd())
            }
            "record" -> {
                next()
                val name = identifier("a record name")
                // A record takes traits after ':' but has no root, as in `record Addr : Named { …
                // }`.
                val traits = traits()
                RecordDecl(name, body(), traits, docs, kw.loc, lastEnd())
            }
            "trait" -> {
                next()
                val name = identifier("a trait name")
                // A trait has no ':' list, so a ':' after its name fails at body()'s expect("{").
                TraitDecl(name, body(), docs, kw.loc, lastEnd())
            }
            "type" -> {
                next()
                val name = identifier("a type alias name")
                expect("=")
                // Only alias bodies may be unions or refinements; property() rejects both.
                TypeAliasDecl(name, aliasBody(), docs, kw.loc, lastEnd())
            }
            else -> fail("expected a declaration ('template', 'extension', 'record', 'trait' or 'type')")
        }
    }

    private fun root(): RootDecl {
        val kw = expect("root")
        return RootDecl(identifier("a root name"), emptyList(), kw.loc, lastEnd())
    }

    /**
     * Traits are optional, but once ':' is written refs() demands at least one name.
     */
    private fun traits(): List<TypeRef> = if (accept(":") != null) refs() else emptyList()

    private fun refs(): List<TypeRef> {
        val out = arrayListOf(typeRef())
        // Names are comma-separated with no trailing comma, because every ',' must be followed by
        // another name.
        while (accept(",") != null) out += typeRef()
        return out
    }

    private fun typeRef(): TypeRef = qname().let { TypeRef(it, it.loc, it.endLoc) }

    private fun body(): List<PropertyDecl> {
        expect("{")
        val out = ArrayList<PropertyDecl>()
        while (accept("}") == null) {
            // Every member must start with an identifier. A stray token gets this message rather
            // than the one from identifier().
            if (peek().kind != TokenKind.Ident) fail("expected a property name or '}'")
            out += property()
        }
        return out
    }

    private fun property(): PropertyDecl {
        val docs = peek().docs
        val name = identifier("a property name")
        expect(":", "':' and a type after property '${name.name}'")
        val type = type()
        // The order is fixed: type, then '?', then '= literal', as in `port: Int? = 80`. Writing
        // `= 80?` leaves the '?' for body(), which then fails.
        val optional = accept("?") != null
        val default = if (accept("=") != null) literal() else null
        // A '|' or 'where' after a property's type is caught here, so the message names the alias
        // rule instead of the generic one from body().
        if (at("|") || at("where")) {
            fail("a union or refinement may only be the body of a 'type' alias; declare one and use its name")
        }
        return PropertyDecl(name, type, optional, default, docs, name.loc, lastEnd())
    }

    private fun type(): TypeExpr {
        val start = peek()
        // `[T]` is a list type and `[K: V]` a map type, and both nest through type(), as in
        // `[String: [Int]]`.
        if (accept("[") != null) {
            val first = type()
            if (accept(":") != null) {
                val value = type()
                expect("]")
                return MapType(first, value, start.loc, lastEnd())
            }
            expect("]")
            return ListType(first, start.loc, lastEnd())
        }
        if (start.kind != TokenKind.Ident) fail("expected a type")
        val name = qname()
        // A primitive is recognised by matching the first name part exactly against the
        // PrimitiveKind entry names, and only for one-part names. So `Int` is primitive, while
        // `int` and `a.Int` become TypeRefs.
        val primitive = PrimitiveKind.entries.firstOrNull { it.name == start.text }
        return if (primitive != null && name.parts.size == 1) PrimitiveType(primitive, name.loc, name.endLoc)
        else TypeRef(name, name.loc, name.endLoc)
    }

    private fun aliasBody(): TypeExpr {
        val start = peek()
        // A leading '|' is allowed, as in `type Color = | Red | Green`, and the union then starts
        // at that bar.
        if (at("|")) return union(start.loc, emptyList())
        val first = type()
        return when {
            at("where") -> {
                next()
                // One predicate follows 'where' and the alias ends there, so a refined type cannot
                // also be a union.
                RefinedType(first, predicate(), start.loc, lastEnd())
            }
            // The first branch, written without a bar, keeps the docs of its own first token and
            // spans only its type.
            at("|") -> union(start.loc, listOf(UnionBranch(first, start.docs, first.loc, first.endLoc)))
            else -> first
        }
    }

    /** The `| type` branches of a union; each keeps the docs written before its `|`. */
    private fun union(loc: Int, leading: List<UnionBranch>): UnionType {
        val branches = ArrayList(leading)
        while (at("|")) {
            val bar = next()
            // Branch types come from type(), so a branch cannot itself be refined or a union.
            val type = type()
            branches += UnionBranch(type, bar.docs, bar.loc, type.endLoc)
        }
        return UnionType(branches, loc, lastEnd())
    }

    private fun predicate(): Predicate {
        val start = peek()
        // After 'matches' only a string token is accepted as the pattern.
        if (accept("matches") != null) {
            val t = peek()
            if (t.kind != TokenKind.String) fail("expected a string pattern after 'matches'")
            next()
            return MatchesPredicate(StringLiteral(t.value, t.loc, t.endLoc), start.loc, lastEnd())
        }
        // 'length' switches the subject from the value to its length. 'matches' takes no subject,
        // since it is tried first and `length matches` falls through to the OPS lookup.
        val subject = if (accept("length") != null) PredicateSubject.Length else PredicateSubject.Value
        if (accept("in") != null) {
            // A set `in [a, b]` is allowed only on the value. `length in [` takes the range branch
            // and fails at '[' in literal().
            if (subject == PredicateSubject.Value && accept("[") != null) {
                val values = arrayListOf(literal())
                // A trailing comma is allowed, so `in [1, 2,]` holds two values.
                while (accept(",") != null && !at("]")) values += literal()
                expect("]")
                return SetMembershipPredicate(values, start.loc, lastEnd())
            }
            val lo = literal()
            // A range is written `lo..hi`, as in `length in 1..64`, and either bound may be any
            // literal kind.
            expect("..")
            val hi = literal()
            return RangeMembershipPredicate(subject, lo, hi, start.loc, lastEnd())
        }
        // The operator must be a punctuation token whose text is a key of OPS. 'in' is tried
        // before this, so `x in` never reaches it.
        val op = OPS[peek().text]?.takeIf { peek().kind == TokenKind.Punct }
            ?: fail("expected a comparison, 'in' or 'matches'")
        next()
        return ComparisonPredicate(subject, op, literal(), start.loc, lastEnd())
    }

    private fun literal(): LiteralValue {
        val t = peek()
        // The literal is built before next() runs, so on failure the offending token is still
        // current.
        val literal = when (t.kind) {
            TokenKind.Int -> t.text.toLongOrNull()?.let { IntLiteral(it, t.loc, t.endLoc) }
                ?: fail("integer literal out of range")
            TokenKind.Float -> FloatLiteral(t.text.toDouble(), t.loc, t.endLoc)
            TokenKind.String -> StringLiteral(t.value, t.loc, t.endLoc)
            TokenKind.Ident -> when (t.text) {
                "true", "false" -> BoolLiteral(t.text == "true", t.loc, t.endLoc)
                else -> SymbolLiteral(t.text, t.loc, t.endLoc)
            }
            else -> fail("expected a literal")
        }
        next()
        return literal
    }

    private fun identifier(what: String): Identifier = ident(what).let { Identifier(it.text, it.loc, it.endLoc) }

    private fun qname(): QualifiedName {
        val parts = arrayListOf(identifier("a name"))
        // A dot is consumed only when an identifier follows it, so `a.` leaves the dot in place.
        while (at(".") && peek(1).kind == TokenKind.Ident) {
            next()
            parts += identifier("a name")
        }
        return QualifiedName(parts, parts.first().loc, parts.last().endLoc)
    }

    private companion object {
        /**
         * Maps each comparison token's text to its operator for predicate().
         */
        val OPS = mapOf(
            "==" to ComparisonOp.EQ, "!=" to ComparisonOp.NEQ, "<" to ComparisonOp.LT,
            "<=" to ComparisonOp.LE, ">" to ComparisonOp.GT, ">=" to ComparisonOp.GE,
        )
    }
}
