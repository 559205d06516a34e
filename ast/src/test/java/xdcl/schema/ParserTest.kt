/*
 * Parses schema text with Parser.parse and checks the declarations, types, refinement predicates,
 * doc comments and offsets it yields. The first test runs one source holding each declaration kind
 * and inspects the file's decls by index in source order. The second checks the message and start
 * offset of the single error for several broken inputs. The third checks SourceMap.resolve at line
 * starts and at the end of the text.
 */
package xdcl.schema

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import xdcl.schema.ast.BoolLiteral
import xdcl.schema.ast.ComparisonOp
import xdcl.schema.ast.ComparisonPredicate
import xdcl.schema.ast.ExtensionDecl
import xdcl.schema.ast.FloatLiteral
import xdcl.schema.ast.IntLiteral
import xdcl.schema.ast.ListType
import xdcl.schema.ast.MapType
import xdcl.schema.ast.MatchesPredicate
import xdcl.schema.ast.PredicateSubject
import xdcl.schema.ast.PrimitiveKind
import xdcl.schema.ast.PrimitiveType
import xdcl.schema.ast.RangeMembershipPredicate
import xdcl.schema.ast.RecordDecl
import xdcl.schema.ast.RefinedType
import xdcl.schema.ast.SetMembershipPredicate
import xdcl.schema.ast.StringLiteral
import xdcl.schema.ast.SymbolLiteral
import xdcl.schema.ast.TemplateDecl
import xdcl.schema.ast.TraitDecl
import xdcl.schema.ast.TypeAliasDecl
import xdcl.schema.ast.TypeRef
import xdcl.schema.ast.UnionType
import xdcl.schema.ast.importParts
import xdcl.schema.ast.packageName
import xdcl.text.SourceMap
import xdcl.text.SourcePosition

class ParserTest {
    private fun valid(src: String) = assertIs<ParseResult.Valid>(Parser.parse("s.xdsl", src)).file

    @Test
    fun parsesEveryDeclarationKind() {
        // Declaration order matters, because the assertions below pick decls by index, from 0 for
        // Named through 11 for Alias.
        val src = """
            package com.acme
            import com.base

            /// A named thing.
            trait Named { name: String }

            /// The app.
            /// Second line.
            template App root app : Named {
              /// How many.
              count: Int? = 3
              ratio: Float = 0.5
              tags: [String]
              env: [String: Symbol]
              type: base.Kind
            }
            extension Web on Named, App root web { port: Int = 8080 }
            record Point : Named { x: Int  debug: Bool = false  mode: Symbol = fast }
            type Port = Int where in 1..65535
            type Short = String where length <= 8
            type Sized = String where length in 1..9
            type Level = Symbol where in [low, high,]
            type Ident = String where matches "[a-z]+"
            type Positive = Float where > 0.0
            type Target =
              /// A point.
              | Point
              /// Or a name.
              | String
            type Alias = [Point]
        """.trimIndent()
        val file = valid(src)
        assertEquals("com.acme", file.packageName)
        assertEquals(listOf(listOf("com", "base")), file.importParts)

        val trait = assertIs<TraitDecl>(file.decls[0])
        assertEquals("A named thing.", trait.docs.single().text)
        assertEquals(src.indexOf("trait"), trait.loc)
        // endLoc is exclusive, so it is one past the closing brace of the trait body.
        assertEquals(src.indexOf("}", trait.loc) + 1, trait.endLoc)

        val app = assertIs<TemplateDecl>(file.decls[1])
        assertEquals("The app.\nSecond line.", app.docs.single().text)
        // Two adjacent /// lines form one doc comment. Its text joins them with a newline, and its
        // loc is the start of the first ///.
        assertEquals(src.indexOf("/// The app."), app.docs.single().loc)
        assertEquals("app", app.root.rootName.name)
        assertEquals(listOf("Named"), app.traits.map { it.name.parts.single().name })
        // Destructuring takes the first five properties in declaration order.
        val (count, ratio, tags, env, type) = app.root.properties
        assertEquals("How many.", count.docs.single().text)
        // The ? after Int marks count as optional while it still carries the default 3.
        assertTrue(count.optional)
        assertEquals(3L, assertIs<IntLiteral>(count.default).value)
        assertEquals(0.5, assertIs<FloatLiteral>(ratio.default).value)
        // The list element type and the map value type both come back as primitive types.
        assertEquals(PrimitiveKind.String, assertIs<PrimitiveType>(assertIs<ListType>(tags.type).element).kind)
        assertEquals(PrimitiveKind.Symbol, assertIs<PrimitiveType>(assertIs<MapType>(env.type).value).kind)
        assertEquals("type", type.name.name)
        // base.Kind stays a TypeRef whose name has two parts.
        assertEquals(listOf("base", "Kind"), assertIs<TypeRef>(type.type).name.parts.map { it.name })

        val web = assertIs<ExtensionDecl>(file.decls[2])
        assertEquals(listOf("Named", "App"), web.targetTraits.map { it.name.parts.single().name })
        assertEquals("web", web.root.rootName.name)

        val point = assertIs<RecordDecl>(file.decls[3])
        assertEquals(false, assertIs<BoolLiteral>(point.properties[1].default).value)
        assertEquals("fast", assertIs<SymbolLiteral>(point.properties[2].default).value)

        // Returns the predicate of the refined type behind the alias at index i.
        fun refinement(i: Int) = assertIs<RefinedType>(assertIs<TypeAliasDecl>(file.decls[i]).type).predicate
        val port = assertIs<RangeMembershipPredicate>(refinement(4))
        assertEquals(PredicateSubject.Value, port.subject)
        assertEquals(listOf(1L, 65535L), listOf(port.lo, port.hi).map { assertIs<IntLiteral>(it).value })
        val short = assertIs<ComparisonPredicate>(refinement(5))
        assertEquals(PredicateSubject.Length to ComparisonOp.LE, short.subject to short.op)
        assertEquals(PredicateSubject.Length, assertIs<RangeMembershipPredicate>(refinement(6)).subject)
        // The trailing comma in the set adds no element.
        assertEquals(listOf("low", "high"), assertIs<SetMembershipPredicate>(refinement(7)).values.map { (it as SymbolLiteral).value })
        assertEquals("[a-z]+", assertIs<MatchesPredicate>(refinement(8)).pattern.value)
        assertEquals(ComparisonOp.GT, assertIs<ComparisonPredicate>(refinement(9)).op)

        val union = assertIs<UnionType>(assertIs<TypeAliasDecl>(file.decls[10]).type)
        // A doc line before each | attaches to that branch, and each branch's loc starts at its |.
        assertEquals(listOf("A point.", "Or a name."), union.branches.map { it.docs.single().text })
        assertEquals(src.indexOf("| Point"), union.branches[0].loc)
        assertIs<PrimitiveType>(union.branches[1].type)
        assertIs<ListType>(assertIs<TypeAliasDecl>(file.decls[11]).type)
        // Without a package clause, pkg is null.
        assertNull(valid("record R {}").pkg)
    }

    @Test
    fun reportsTheFirstErrorWithItsLocation() {
        fun error(src: String) = assertIs<ParseResult.Invalid>(Parser.parse("s.xdsl", src)).errors.single()
        // The input is 17 characters long, so the error sits at the end-of-input token.
        val unclosed = error("record R { x: Int")
        assertEquals(17, unclosed.loc)
        assertEquals("expected a property name or '}', found end of input", unclosed.message)
        // Offset 13 is the closing brace that stands where the colon should be.
        val noType = error("record R { x }")
        assertEquals(13, noType.loc)
        assertEquals("expected ':' and a type after property 'x', found '}'", noType.message)
        // Offset 18 is the |, because a union is rejected as a property type.
        val union = error("record R { x: Int | String }")
        assertEquals(18, union.loc)
        assertTrue(union.message.startsWith("a union or refinement may only be the body of a 'type' alias"))
        // Offset 20 is the brace after =, which does not start a literal.
        val literal = error("record R { x: Int = { }")
        assertEquals(20, literal.loc)
        assertEquals("expected a literal, found '{'", literal.message)
        assertEquals("unterminated string literal", error("type S = String where matches \"ab").message)
    }

    @Test
    fun sourceMapResolvesLineStartsAndEnds() {
        val map = SourceMap("s.xdsl", "ab\ncd\n")
        assertEquals(SourcePosition(1, 1), map.resolve(0))
        assertEquals(SourcePosition(1, 3), map.resolve(2))
        assertEquals(SourcePosition(2, 1), map.resolve(3))
        assertEquals(SourcePosition(3, 1), map.resolve(6))
    }
}
