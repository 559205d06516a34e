/*
 * Builds SchemaRegistry instances from .xdsl sources and checks several things. It covers
 * cross-file resolution of templates, records, traits, extensions and type aliases, and the first
 * build error with its location for each kind of schema fault. It also covers warnings that still
 * leave a usable registry, the pattern lint for refinement regexes, refinement label rendering,
 * and how literal lists and maps list their children. The shared base file supplies a trait, a
 * record carrying it, and an Int refinement reused by later cases.
 */
package xdcl.eval

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import xdcl.text.locationPrefix

class SchemaRegistryTest {
    private val base = "base.xdsl" to """
        package base
        trait Named { name: String }
        record Point : Named { x: Int = 0 }
        type Port = Int where in 1..65535
    """.trimIndent()

    @Test
    fun buildsAndAnswersQueriesAcrossTwoFiles() {
        val reg = registry(
            base,
            "app.xdsl" to """
                package app
                import base
                template App root app : Named { port: Port = 8080  origin: Point? }
                extension Web on Named root web { path: String }
                type Target = Point | String
                type Ports = [Port]
            """.trimIndent(),
        )
        val app = reg.resolveTemplate("app")!!
        assertEquals(QName(listOf("app", "App")), app.qname)
        // Own properties come before those gained from traits: port and origin, then name from
        // Named.
        assertEquals(listOf("port", "origin", "name"), app.rootProperties.map { it.name })
        // The Port alias resolves to a refinement, not plain Int.
        assertIs<ResolvedRefinement>(app.rootProperties[0].type)
        assertEquals(app, reg.resolveTemplateByQName(app.qname))
        val point = reg.resolveRecord(QName(listOf("base", "Point")))!!
        // Records follow the same order: own x, then name from the trait.
        assertEquals(listOf("x", "name"), point.properties.map { it.name })
        val web = reg.findExtensionsByRootName("web").single()
        assertEquals(web, reg.resolveExtensionByQName(QName(listOf("app", "Web"))))
        // The extension applies through the trait to the template and to the record.
        assertEquals(listOf(web), reg.extensionsByScope[app])
        assertEquals(listOf(web), reg.extensionsByScope[point])
        val named = reg.resolveTrait(QName(listOf("base", "Named")))!!
        assertEquals(setOf(named), app.traits)
        val target = assertIs<ResolvedUnion>(reg.typeAliases()[QName(listOf("app", "Target"))])
        // Union branches keep declaration order: the Point record, then String as a primitive.
        assertEquals(listOf(point, ResolvedPrimitive(PrimitiveKind.String)), target.branches)
        // A list alias wraps the element alias's resolved type, here the Port refinement.
        assertEquals(ResolvedList(reg.typeAliases()[QName(listOf("base", "Port"))]!!), reg.typeAliases()[QName(listOf("app", "Ports"))])
        assertEquals(listOf(1, 1, 1, 1), listOf(reg.allTemplates(), reg.allRecords(), reg.allExtensions(), reg.allTraits()).map { it.size })
        assertNull(reg.resolveTemplate("nope"))
        // An untargeted extension that carries traits is a scope, but it applies to others only.
        val tagged = registry("s.xdsl" to "trait N {}\ntemplate T root t {}\nextension E root e : N {}")
        val e = tagged.findExtensionsByRootName("e").single()
        // The untargeted E applies to template t. E itself, though a scope through N, gets no
        // extensions.
        assertEquals(listOf(e), tagged.extensionsByScope[tagged.resolveTemplate("t")!!])
        assertNull(tagged.extensionsByScope[e])
    }

    @Test
    fun reportsTheFirstSchemaErrorWithItsLocation() {
        // Builds one file and returns its first error as location and message.
        fun one(src: String) = buildError("s.xdsl" to src)
        assertEquals(
            "s.xdsl:2:1: duplicate declaration of 'R'; first declared at s.xdsl:1:1",
            one("record R {}\ntrait R {}"),
        )
        assertEquals(
            "s.xdsl:2:15: unresolved reference 'Pont'; did you mean 'Point'?",
            one("record Point {}\nrecord L { p: Pont }"),
        )
        assertEquals(
            "c.xdsl:3:15: ambiguous reference 'T'; defined in 'a', 'b'",
            buildError("a.xdsl" to "package a record T {}", "b.xdsl" to "package b record T {}", "c.xdsl" to "import a\nimport b\nrecord U { t: T }"),
        )
        assertEquals(
            "b.xdsl:1:11: duplicate root name 't' of template 'b.B'; first declared by template 'a.A' at a.xdsl:1:11",
            buildError("a.xdsl" to "package a template A root t {}", "b.xdsl" to "package b template B root t {}"),
        )
        assertEquals("s.xdsl:1:1: type alias 'A' has a cycle: A → B → A", one("type A = B\ntype B = A"))
        assertEquals(
            "s.xdsl:2:10: refinement of a refinement type is not supported (base type 'P' is itself a refinement)",
            one("type P = Int where > 0\ntype Q = P where < 9"),
        )
        assertEquals(
            "s.xdsl:2:23: default value hgh violates refinement 'L' (in [low, high]); did you mean 'high'?",
            one("type L = Symbol where in [low, high]\nrecord R { level: L = hgh }"),
        )
        // Building from parsed sources exposes the structured error, its suggestion list and its
        // C-DID-YOU-MEAN code, not just the rendered text.
        val setMember = SchemaRegistry.buildFromParsed(parsed("s.xdsl" to "type L = Symbol where in [low, high]\nrecord R { level: L = hgh }"))
        assertEquals(
            DiagnosticData.Suggestions(listOf("high")),
            assertIs<RegistryBuildResult.Errors>(setMember).errors.single().also { assertEquals("C-DID-YOU-MEAN", it.errorCode) }.diagnosticData,
        )
        assertEquals(
            "s.xdsl:1:21: default value of type String does not match declared type Int",
            one("record R { x: Int = \"a\" }"),
        )
        assertEquals(
            "s.xdsl:1:14: union branch 'Int' (via 'N') collides with branch 'Int': both ground to Int; a union may have at most one branch per primitive type",
            one("type U = Int | N\ntype N = Int"),
        )
        assertEquals(
            "s.xdsl:1:24: 'default' may only be used as the element type of a list ('[default]') or the value type of a String-keyed map ('[String: default]'); found 'default'",
            one("template T root t { d: default }"),
        )
        assertEquals(
            "s.xdsl:1:1: '[default]'-typed property 'd' is not allowed on record 'R'; a defaults slot may only be declared on a template (directly or via a trait it carries)",
            one("record R { d: [default] }"),
        )
        assertEquals(
            "s.xdsl:2:1: extension 'E' rootName 'port' conflicts with property 'port' on template 'T'",
            one("template T root t { port: Int }\nextension E on T root port { x: Int }"),
        )
        assertEquals("s.xdsl:1:1: imported package 'nowhere' is not defined", one("import nowhere\nrecord R {}"))
    }

    @Test
    fun warnsOnDuplicateImportsAndCollidingExtensionRootNames() {
        // A duplicate import and colliding root names are warnings, so the registry still builds.
        val reg = registry(
            base,
            "s.xdsl" to "import base\nimport base\ntemplate T root t {}\nextension A on T root x {}\nextension B on T root x {}",
        )
        // Warnings carry a document name and an offset, rendered through that document's source
        // map.
        val warnings = reg.warnings.map { w -> "${locationPrefix(w.documentName, reg.sourceMaps.getValue(w.documentName).resolve(w.loc))}: ${w.message}" }
        assertEquals(
            listOf(
                "s.xdsl:2:1: duplicate import of package 'base'; first imported at s.xdsl:1:1",
                "s.xdsl:4:1: in template 'T': extensions 'A' and 'B' (declared at s.xdsl:5:1) both declare root name 'x'; both will be unusable in this scope until renamed",
            ),
            warnings,
        )
        val t = reg.resolveTemplate("t")!!
        // Both colliding extensions are withheld from T, and the shared name is recorded
        // separately under T.
        assertEquals(emptyList(), reg.extensionsByScope[t])
        assertEquals(listOf("x"), reg.collidingExtensionRootNames[t]!!.keys.toList())
    }

    @Test
    fun safeRegexLintRejectsCatastrophicPatterns() {
        // Each of these patterns is expected to build without error.
        for (safe in listOf("[a-z]+", "(ab)+c", "(a|b)*", "(a?){3}")) registry("s.xdsl" to "type S = String where matches \"$safe\"")
        // Each escape, class or backreference below can match the same character as its sibling
        // branch, so the alternation overlaps.
        for ((pattern, reason) in listOf(
            "(a+)+" to "nested unbounded quantifier",
            "(ab|ac)*" to "quantified alternation with overlapping branches",
            "(a?)*" to "unbounded quantifier over a possibly-empty group",
            // Escapes stand for other characters than their letters.
            "(\\t|\\s)+" to "quantified alternation with overlapping branches",
            "([\\n]|\\s)+" to "quantified alternation with overlapping branches",
            "(\\x61|a)+" to "quantified alternation with overlapping branches",
            "(\\p{L}|a)+" to "quantified alternation with overlapping branches",
            "(a)(\\1|a)+" to "quantified alternation with overlapping branches",
        )) {
            assertEquals(
                "s.xdsl:1:31: refinement pattern '$pattern' is rejected as potentially catastrophic-backtracking (ReDoS): $reason",
                buildError("s.xdsl" to "type S = String where matches \"${pattern.replace("\\", "\\\\")}\""),
            )
        }
        // An uncompilable pattern reports the engine's description and index, without the caret
        // picture.
        assertEquals(
            "s.xdsl:1:31: invalid regex pattern: Unclosed group near index 2",
            buildError("s.xdsl" to "type S = String where matches \"(a\""),
        )
    }

    @Test
    fun rendersRefinementLabels() {
        val int = ResolvedIntLiteral(3)
        // Strings are quoted but symbols and ints are not, Length subjects get the "length"
        // prefix, and a range with equal ends still renders as lo..hi.
        assertEquals(
            listOf("< 3", "length >= 3", "in 3..\"z\"", "length in 3..3", "in [a, \"b\"]", "matches \"x+\""),
            listOf(
                ResolvedComparison(ResolvedPredicateSubject.Value, ResolvedComparisonOp.LT, int),
                ResolvedComparison(ResolvedPredicateSubject.Length, ResolvedComparisonOp.GE, int),
                ResolvedRangeMembership(ResolvedPredicateSubject.Value, int, ResolvedStringLiteral("z")),
                ResolvedRangeMembership(ResolvedPredicateSubject.Length, int, int),
                ResolvedSetMembership(listOf(ResolvedSymbolLiteral("a"), ResolvedStringLiteral("b"))),
                ResolvedMatches("x+"),
            ).map(::renderRefinementInlayLabel),
        )
    }

    @Test
    fun childrenOfLiteralListsAndMaps() {
        val int = ResolvedPrimitive(PrimitiveKind.Int)
        fun v(n: Long) = EffectivePrimitive(ResolvedIntLiteral(n), int, 0, 0)
        val list = EffectiveList(listOf(v(1), v(2)), ResolvedList(int), 0, 0)
        // A literal list returns all its elements even with configOriginOnly set.
        assertEquals(listOf(v(1), v(2)), list.children(configOriginOnly = true).toList())
        val map = EffectiveMap(listOf(EffectiveMapEntry(v(1), v(10)), EffectiveMapEntry(v(2), null)), ResolvedMap(int, int), 0, 0)
        // Children run key then value, and the entry whose value is null contributes neither its
        // key nor a value.
        assertEquals(listOf(v(1), v(10)), map.children().toList())
        // Without map keys, only the non-null value 10 remains.
        assertEquals(listOf(v(10)), map.children(descendMapKeys = false).toList())
    }
}
