/*
 * Builds default contributions from plugin configs written against the greeting schemas, composes
 * them with DefaultsComposer.resolve, and checks the resulting environment. Cases cover authority
 * by declared dependency, conflicts between unrelated or mutually dependent plugins, first
 * assignment winning within a rule, and prefab expansion and visibility. The resolve helper puts
 * every plugin in one "plugin" stratum and turns dependsOn into reachability edges.
 */
package xdcl.defaults

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import xdcl.data.ast.BoolValue
import xdcl.data.ast.IntValue
import xdcl.data.ast.StringValue
import xdcl.eval.DefaultChoice
import xdcl.eval.DefaultsEnvironment
import xdcl.eval.QName
import xdcl.eval.config
import xdcl.eval.greetingSchemas
import xdcl.eval.registry

class DefaultsComposerTest {
    private val registry = registry(*greetingSchemas)
    private val stratum = StratumId("plugin")
    private val greeting = QName(listOf("Greeting"))

    /** Resolves the configs `id to source`; [dependsOn] lists each plugin's declared plugins. */
    private fun resolve(vararg plugins: Pair<String, String>, dependsOn: Map<String, Set<String>> = emptyMap()): DefaultsEnvironment {
        // Each plugin's document is "$id.xdcl" and its contributor id is the bare id, which is why
        // messages name "a.xdcl" but quote 'a'.
        val contributions = plugins.flatMap { (id, source) ->
            DefaultsComposer.contributionsFor("$id.xdcl", config("$id.xdcl", source).first, registry, stratum, ContributorId(id))
        }
        // Plugins missing from dependsOn get no edges and so rank as unrelated.
        val edges = dependsOn.map { (k, v) -> ContributorId(k) to v.mapTo(LinkedHashSet()) { ContributorId(it) } }.toMap()
        return DefaultsComposer.resolve(contributions, Strata.single(stratum), AuthorityOrder.reachability(edges), registry).environment
    }

    /**
     * Fails unless the property resolves to one agreed value, and returns that value.
     */
    private fun single(env: DefaultsEnvironment, property: String) =
        assertIs<DefaultChoice.Single>(env.defaultFor(greeting, property)).value

    @Test
    fun composesByAuthorityAndExpandsPrefabs() {
        // A dependent plugin outranks its dependency.
        val ranked = resolve(
            "app" to "plugin { defaults = [greeting { count = 2 }] }",
            "lib" to "plugin { defaults = [greeting { count = 3 }] }",
            dependsOn = mapOf("app" to setOf("lib")),
        )
        assertEquals(emptyList(), ranked.errors)
        // app depends on lib, so app's 2 wins over lib's 3 with no error.
        assertEquals(2L, assertIs<IntValue>(single(ranked, "count")).value)

        // Two unrelated plugins that disagree conflict; equal values agree.
        val unrelated = resolve(
            "a" to """plugin { defaults = [greeting { count = 2 message = "hi" }] }""",
            "b" to """plugin { defaults = [greeting { count = 3 message = "hi" }] }""",
        )
        // One error is reported, against the first plugin's document, naming both values in
        // contributor order.
        assertEquals(
            listOf("a.xdcl: conflicting defaults for 'Greeting.count': 'a' gives 2, 'b' gives 3; neither plugin depends on the other"),
            unrelated.errors.map { "${it.documentName}: ${it.message}" },
        )
        // The disagreeing count resolves to a Conflict choice, while the agreeing message still
        // yields "hi".
        assertIs<DefaultChoice.Conflict>(unrelated.defaultFor(greeting, "count"))
        assertEquals("hi", assertIs<StringValue>(single(unrelated, "message")).value)

        // Plugins that reach each other outrank neither one another: equal values and map entries
        // agree, different values conflict. Within a rule the first assignment stands.
        val cycle = resolve(
            "early" to """plugin { defaults = [greeting { count = 1 message = "e" env = ["k": 1] }] }""",
            "late" to """plugin { defaults = [greeting { count = 1 count = 5 message = "l" env = ["k": 1] }] }""",
            dependsOn = mapOf("early" to setOf("late"), "late" to setOf("early")),
        )
        // late assigns count twice. Its first value, 1, stands and agrees with early, so only
        // message conflicts.
        assertEquals(1L, assertIs<IntValue>(single(cycle, "count")).value)
        // The identical ["k": 1] entries from both plugins merge into one.
        assertEquals(1, assertIs<DefaultChoice.Entries>(cycle.defaultFor(greeting, "env")).entries.size)
        assertEquals(
            listOf("conflicting defaults for 'Greeting.message': 'early' gives \"e\", 'late' gives \"l\"; plugins that depend on each other outrank neither one another"),
            cycle.errors.map { it.message },
        )

        // A prefab use stands for its definition's rule; an unknown one is reported at the use.
        val prefabs = resolve(
            "lib" to """plugin { prefabs = ["loud": greeting { loud = true }] }""",
            "app" to """plugin { defaults = ["loud", "lod"] }""",
        )
        // The prefab "loud" that lib defines expands in app's defaults into its rule, giving loud
        // = true.
        assertEquals(true, assertIs<BoolValue>(single(prefabs, "loud")).value)
        val unknown = prefabs.errors.single()
        assertEquals("app.xdcl" to "unknown prefab 'lod'; did you mean 'loud'?", unknown.documentName to unknown.message)
        // 29 is the offset of the opening quote of "lod" in app's source.
        assertEquals(29, unknown.loc)
    }

    @Test
    fun reportsPrefabsOutsideTheVisibleSet() {
        // The file defines prefab "own" and uses "own", "loud" and "lod". The source map is
        // ignored.
        val (file, _) = config("app.xdcl", """plugin { prefabs = ["own": greeting { }] defaults = ["own", "loud", "lod"] }""")
        val inputs = DefaultsComposer.extractPrefabs("app.xdcl", file, registry)
        // extractPrefabs gathers only the file's own definitions.
        assertEquals(setOf("own"), prefabNamesOf(inputs))
        // "loud" is owned by a plugin app does not declare, so it is a visibility violation. "lod"
        // is neither own nor owned, so it is unknown and, unlike in the composed path, gets no
        // suggestion. "own" raises nothing.
        val violations = prefabVisibilityViolations("app.xdcl", inputs, prefabNamesOf(inputs), mapOf("loud" to "com.lib"), registry)
        assertEquals(
            listOf(
                "prefab 'loud' belongs to plugin 'com.lib', which this plugin does not declare in its plugins",
                "unknown prefab 'lod'",
            ),
            violations.map { it.message },
        )
    }
}
