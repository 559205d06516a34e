/*
 * Checks XdslDocResolver against one schema whose doc comment holds every reference form: a bare
 * property, a declaration, Decl.member, a keyword-qualified template or extension name, a union
 * branch and a labelled link, plus several references that must fail. Documents a and b both
 * declare Dup and an extension rooted at web, and s imports both, so those names are ambiguous
 * from s. The test resolves s and compares the resolved targets and problem messages. It then
 * checks that the reported offsets slice the source back into the written text, and which
 * diagnostic codes warningsFor reports.
 */
package xdcl.eval

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class XdslDocResolverTest {
    private val docs = parsed(
        "a.xdsl" to "package a\nrecord Dup {}\nextension E1 root web {}",
        "b.xdsl" to "package b\nrecord Dup {}\nextension E2 root web {}",
        "s.xdsl" to """
            package s
            import a
            import b
            /// Its [port], the [Point] type, [Point.x], [template app], [extension web],
            /// a branch [Target.Point], a [label][App.port], then [prt], [Dup], [Point.x.y], [Point.z].
            template App root app { port: Int }
            record Point { x: Int }
            type Target = Point | String
        """.trimIndent(),
    )
    /**
     * The build must succeed; the duplicated Dup and web names surface only as doc-reference
     * problems.
     */
    private val registry = assertIs<RegistryBuildResult.Built>(SchemaRegistry.buildFromParsed(docs)).registry

    @Test
    fun resolvesEachReferenceFormAndReportsEachProblem() {
        val doc = docs[2]
        val refs = XdslDocResolver(registry).resolveDocument(doc.documentName, doc.file, doc.sourceMap)
        val s = { name: String -> QName(listOf("s", name)) }
        // Keys by the reference's written target, so the labelled link [label][App.port] is found
        // under App.port.
        val resolved = refs.associate { it.site.name to it.resolution }
        val int = ResolvedPrimitive(PrimitiveKind.Int)
        assertEquals(DocTarget.Property(s("App"), DocDeclKind.Template, "port", null, int), target(resolved["port"]))
        assertEquals(DocTarget.Decl(s("Point"), DocDeclKind.Record), target(resolved["Point"]))
        assertEquals(DocTarget.Property(s("Point"), DocDeclKind.Record, "x", null, int), target(resolved["Point.x"]))
        assertEquals(DocTarget.Decl(s("App"), DocDeclKind.Template), target(resolved["template app"]))
        // Branch index 0 is Point, the first member of Target = Point | String.
        assertEquals(DocTarget.Branch(s("Target"), 0, registry.resolveRecord(s("Point"))!!), target(resolved["Target.Point"]))
        assertEquals("port", (target(resolved["App.port"]) as DocTarget.Property).name)
        // Both lists are sorted, so the order in which the resolver reports problems is not under
        // test.
        assertEquals(
            listOf(
                "unresolved doc reference 'prt'; did you mean 'port'?",
                "ambiguous doc reference 'Dup'; defined in 'a', 'b'",
                "ambiguous doc reference 'extension web'; the root name is declared by 'a.E1', 'b.E2'",
                "unresolved doc reference 'Point.x.y'; a doc reference names at most one member after the declaration — name the property's type instead",
                "unresolved doc reference 'Point.z'; did you mean 'x'?",
            ).sorted(),
            refs.mapNotNull { (it.resolution as? DocResolution.Problem)?.message }.sorted(),
        )
        // Offsets map back to the source, segment by segment.
        val source = doc.sourceMap.text
        val member = refs.single { it.site.name == "Point.x" }
        // loc and endLoc include the brackets, while each segment spans only its own name.
        assertEquals("[Point.x]", source.substring(member.loc, member.endLoc))
        assertEquals(listOf("Point", "x"), member.segments.map { source.substring(it.start, it.end) })
        // Codes are compared as a set, so the five problems collapse to just the unresolved and
        // ambiguous codes.
        val warnings = XdslDocResolver(registry).warningsFor(doc.documentName, doc.file, doc.sourceMap)
        assertEquals(
            setOf<String?>(DiagnosticCodes.W_DOC_UNRESOLVED_REFERENCE, DiagnosticCodes.W_DOC_AMBIGUOUS_REFERENCE),
            warnings.map { it.code }.toSet(),
        )
    }

    /**
     * Fails the test unless the reference resolved.
     */
    private fun target(resolution: DocResolution?): DocTarget = assertIs<DocResolution.Resolved>(resolution).target
}
