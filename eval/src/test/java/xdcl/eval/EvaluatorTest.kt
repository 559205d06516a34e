/*
 * Drives Evaluator.evaluate over configs written against the greeting schemas. It checks a valid
 * config's effective values, the full diagnostic list for a faulty config in report order, and how
 * a defaults environment fills, composes and poisons fields. The evaluate helper parses the source
 * as "c.xdcl" and evaluates it with DefaultsComposer.ruleResolver, using an empty environment
 * unless one is given.
 */
package xdcl.eval

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import xdcl.defaults.DefaultsComposer
import xdcl.text.locationPrefix

class EvaluatorTest {
    private val registry = registry(*greetingSchemas)

    private fun evaluate(source: String, env: DefaultsEnvironment = DefaultsEnvironment.EMPTY): EvalResult {
        val (file, map) = config("c.xdcl", source)
        return Evaluator.evaluate(registry, file, map, env, DefaultsComposer.ruleResolver)
    }

    @Test
    fun evaluatesAValidConfig() {
        val result = evaluate(
            """greeting { message = "hi" level = high tags = ["a", "b"] env = ["k": 2] target = Point { x = 1 } web { port = 80 } }""",
        )
        assertEquals(emptyList(), result.errors)
        val greeting = result.values.single()
        assertEquals(QName(listOf("Greeting")), greeting.scope.qname)
        fun literal(v: EffectiveValue?) = assertIs<EffectivePrimitive>(v).value
        assertEquals(ResolvedStringLiteral("hi"), literal(greeting.fields["message"]))
        // count is not written in the config, yet it evaluates to 1 with an empty environment.
        assertEquals(ResolvedIntLiteral(1), literal(greeting.fields["count"]))
        assertEquals(ResolvedSymbolLiteral("high"), literal(greeting.fields["level"]))
        // List children render as literals, so string elements come back quoted.
        assertEquals(listOf("\"a\"", "\"b\""), greeting.fields.getValue("tags").children().map { renderResolvedLiteral(literal(it)) }.toList())
        // A map's children run key then value: "k", then 2.
        assertEquals(listOf(ResolvedStringLiteral("k"), ResolvedIntLiteral(2)), greeting.fields.getValue("env").children().map(::literal).toList())
        val point = assertIs<EffectiveRecord>(greeting.fields["target"])
        assertEquals("Point", point.scope.qname.last)
        // The web block is held under extensions by its root name, apart from fields.
        assertEquals(ResolvedIntLiteral(80), literal(greeting.extensions.getValue("web").fields["port"]))
    }

    @Test
    fun reportsEachConfigError() {
        // trimIndent makes the first line column 1, so the expected line:column pairs match this
        // text as written.
        val source = """
            gretting { }
            greeting {
              mesage = "x"
              count = "many"
              count = 2
              level = hgh
              target = { x = 1 }
              wb { }
              web { port = 0 }
            }
            plugin { defaults = [greting { }, 3, log { }, greeting { count = 1 count = 2 web { } }] }
        """.trimIndent()
        val (_, map) = config("c.xdcl", source)
        val result = evaluate(source)
        // Errors appear in report order, not source order. The missing-property error at 2:1
        // follows the errors inside its block, and the rule's 'web' error at 11:78 precedes the
        // duplicate count at 11:68. A missing error code prints as null.
        assertEquals(
            listOf(
                "c.xdcl:1:1: unknown template 'gretting'; did you mean 'greeting'? [C-DID-YOU-MEAN]",
                "c.xdcl:3:3: unknown property 'mesage' in template Greeting; did you mean 'message'? [C-DID-YOU-MEAN]",
                "c.xdcl:4:11: expected a value of type Int, found a string [null]",
                "c.xdcl:5:3: property 'count' is assigned twice; first assigned at c.xdcl:4:3 [null]",
                "c.xdcl:6:11: value hgh violates refinement 'Level' (in [low, high]); did you mean 'high'? [C-DID-YOU-MEAN]",
                "c.xdcl:7:12: value fits several branches of union 'Target': 'Point', 'Box'; name the branch, as in Point { … } [C-AMBIGUOUS-UNION-BRANCH]",
                "c.xdcl:2:1: missing required property 'message' of template Greeting [C-MISSING-PROPERTY]",
                "c.xdcl:8:3: no extension with root name 'wb' applies to template Greeting; did you mean 'web'? [C-DID-YOU-MEAN]",
                "c.xdcl:9:16: value 0 violates refinement 'Port' (in 1..65535) [null]",
                "c.xdcl:11:22: unknown rule target 'greting'; did you mean 'greeting'? [C-DID-YOU-MEAN]",
                "c.xdcl:11:35: expected a rule 'target { … }' or a prefab name, found an integer [null]",
                "c.xdcl:11:38: rule target 'log' is ambiguous: declared by 'Log', 'Audit' [null]",
                "c.xdcl:11:78: a rule cannot hold the block 'web'; an extension's defaults are a rule of their own, 'web { … }' [null]",
                "c.xdcl:11:68: property 'count' is assigned twice; first assigned at c.xdcl:11:58 [null]",
            ),
            result.errors.map { "${locationPrefix(it.documentName, map.resolve(it.loc))}: ${it.message} [${it.errorCode}]" },
        )
        // Index 6 is the missing property and index 5 the ambiguous union branch. Both carry
        // structured data besides the message.
        assertEquals(DiagnosticData.MissingProperty("message", "Greeting"), result.errors[6].diagnosticData)
        assertEquals(DiagnosticData.AmbiguousBranches(listOf("Point", "Box")), result.errors[5].diagnosticData)
    }

    @Test
    fun fillsComposesAndPoisonsFromTheEnvironment() {
        // a gives message, tags, env and loud = true. b gives tags and loud = false, so loud
        // conflicts while tags compose.
        val a = config("a.xdcl", """plugin { defaults = [greeting { message = "from a" tags = ["a"] env = ["x": 1] loud = true }] }""")
        val b = config("b.xdcl", """plugin { defaults = [greeting { tags = ["b"] loud = false }] }""")
        val stratum = xdcl.defaults.StratumId("plugin")
        val contributions = DefaultsComposer.contributionsFor("a.xdcl", a.first, registry, stratum, xdcl.defaults.ContributorId("a")) +
            DefaultsComposer.contributionsFor("b.xdcl", b.first, registry, stratum, xdcl.defaults.ContributorId("b"))
        // With no edges neither plugin outranks the other, so the differing loud values make the
        // one conflict.
        val env = DefaultsComposer.resolve(
            contributions, xdcl.defaults.Strata.single(stratum), xdcl.defaults.AuthorityOrder.reachability(emptyMap()), registry,
        ).environment
        assertEquals(listOf(DiagnosticCodes.C_DEFAULT_CONFLICT), env.errors.map { it.errorCode })

        // The config sets tags and env but leaves message and loud to the environment.
        val result = evaluate("""greeting { tags = ["mine"] env = ["y": 2] }""", env)
        val greeting = result.values.single()
        assertEquals(ResolvedStringLiteral("from a"), assertIs<EffectivePrimitive>(greeting.fields["message"]).value)
        val tags = assertIs<EffectiveComposedList>(greeting.fields["tags"])
        // Default elements come first, in contributor order a then b, then the config's own. Each
        // element keeps its origin.
        assertEquals(
            listOf("a" to CompositionOrigin.Default, "b" to CompositionOrigin.Default, "mine" to CompositionOrigin.Config),
            tags.elements.map { (assertIs<EffectivePrimitive>(it.value).value as ResolvedStringLiteral).value to it.provenance.origin },
        )
        // configOriginOnly keeps just the config-written "mine".
        assertEquals(1, tags.children(configOriginOnly = true).count())
        val env2 = assertIs<EffectiveComposedMap>(greeting.fields["env"])
        // The composed map records a default part before the config part.
        assertEquals(listOf(CompositionOrigin.Default, CompositionOrigin.Config), env2.origins)
        // The conflicting loud default becomes poison, and evaluation reports the conflict as its
        // only error, listing both candidates.
        assertIs<EffectivePoison>(greeting.fields["loud"])
        val conflict = result.errors.single()
        assertEquals(DiagnosticCodes.C_DEFAULT_CONFLICT, conflict.errorCode)
        assertEquals(listOf("true", "false"), assertIs<DiagnosticData.ConflictingDefaults>(conflict.diagnosticData).candidates)
    }
}
