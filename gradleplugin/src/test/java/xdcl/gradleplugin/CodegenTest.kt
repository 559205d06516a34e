/*
 * Tests Codegen.generate end to end, with the two schemas base and app plus the bootstrap schemas
 * as input. The facade sources it produces are compiled with the system javac against the Gradle
 * API jar and the stubs folder. A plugin config yields an annotated carrier class. Malformed
 * schemas or configs fail with a CodegenException whose message begins with document:line:col.
 * generate fixes the two schemas and takes configs keyed by document name, plus the plugin ids to
 * treat as present on the classpath.
 */
package xdcl.gradleplugin

import java.io.File
import java.nio.file.Files
import javax.tools.ToolProvider
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.gradle.api.provider.Provider
import xdcl.eval.NamedSchema
import xdcl.gradle.BootstrapSchemas

class CodegenTest {
    private val base = NamedSchema(
        "base.xdsl",
        """
        package com.acme.base
        /// Something with a [name].
        trait Named { name: String }
        """.trimIndent(),
    )
    /**
     * App extends the trait Named from the imported base package, and Target mixes a record, a
     * primitive and a list, so several branch forms get generated.
     */
    private val app = NamedSchema(
        "app.xdsl",
        """
        package com.acme.app
        import com.acme.base

        /// The app; see [Point] and [template app].
        template App root app : Named {
          /// The port, a [Port].
          port: Port = 8080
          origin: Point?
          tags: [String]
          target: Target?
          env: [String: Int]?
        }
        /// Adds web settings to [App].
        extension Web on App root web { path: String? }
        /// A point; not a [Missing] thing.
        record Point { x: Int  y: Int }
        type Target =
          /// A point.
          | Point
          /// A name.
          | String
          | [Int]
        type Outer = | Target | Bool
        type Port = Int where in 1..65535
        """.trimIndent(),
    )

    /**
     * With the defaults, there are no plugin configs and no classpath ids, so only facades come
     * out.
     */
    private fun generate(configs: Map<String, String> = emptyMap(), classpathIds: Set<String> = emptySet()) =
        Codegen.generate(listOf(base, app), BootstrapSchemas.all(), configs, classpathIds)

    @Test
    fun generatesFacadesThatCompileAgainstTheHostApi() {
        val out = generate()
        // There is one file per declaration of the two schemas, seven in all, matching
        // facadeCount; no carrier is written because no config is given.
        assertEquals(
            setOf("com/acme/base/Named.java", "com/acme/app/App.java", "com/acme/app/Web.java", "com/acme/app/Point.java", "com/acme/app/Target.java", "com/acme/app/Outer.java", "com/acme/app/Port.java"),
            out.javaFiles.keys,
        )
        assertEquals(7, out.facadeCount)
        val appJava = out.javaFiles.getValue("com/acme/app/App.java")
        assertTrue("public interface App extends TemplateFacade, Named {" in appJava, appJava)
        // Doc links are rewritten with an explicit target: [Point] becomes [Point][Point], and
        // [template app] points at App.
        assertTrue("/// The app; see [Point][Point] and [template app][App]." in appJava, appJava)
        assertTrue("static App from(ConfigurationNode node, ProviderFactory providers) {" in appJava, appJava)
        // The record Point is permitted directly, while the String and [Int] branches become
        // nested StringValue and ListValue types; Target extends Outer because Outer's union
        // includes Target.
        assertTrue(
            "public sealed interface Target extends Facade, Outer permits Point, Target.StringValue, Target.ListValue {" in out.javaFiles.getValue("com/acme/app/Target.java"),
        )
        assertTrue("public non-sealed interface Point extends Target {" in out.javaFiles.getValue("com/acme/app/Point.java"))
        assertEquals(listOf("app.xdsl:15:20:unresolved doc reference 'Missing'"), out.warnings)

        val dir = Files.createTempDirectory("facades").toFile()
        // Each generated file is written under its package path, and the stub sources are added
        // from ../stubs, relative to the working directory.
        val sources = out.javaFiles.map { (path, text) -> File(dir, path).apply { parentFile.mkdirs(); writeText(text) } } +
            File("../stubs").walk().filter { it.name.endsWith(".java") }
        val gradleApi = File(Provider::class.java.protectionDomain.codeSource.location.toURI())
        val javac = ToolProvider.getSystemJavaCompiler()
        val args = listOf("-d", File(dir, "classes").path, "-cp", gradleApi.path) + sources.map { it.path }
        assertEquals(0, javac.run(null, null, null, *args.toTypedArray()), "generated Java does not compile")
    }

    @Test
    fun writesThePluginCarrier() {
        // The config lists com.zeta before com.alpha, and both are passed as classpath ids so they
        // resolve.
        val config = """
            plugin {
              implementationClass = com.acme.GreetingPlugin
              plugins = ["com.zeta", "com.alpha"]
              reactions = [com.acme.OnBind]
              defaults = [app { port = 9090 }, "fast"]
              prefabs = ["fast": app { tags = ["fast"] }]
            }
        """.trimIndent()
        val out = generate(mapOf("com.acme.greeting.xdcl" to config), setOf("com.zeta", "com.alpha"))
        // dependsOn comes out as com.alpha then com.zeta, the reverse of the config's order.
        // defaults and prefabs are re-emitted as escaped source text, each prefixed by its slot
        // name. The reaction becomes a BindReaction annotation.
        assertEquals(
            """
            package xdcl.carriers;

            @org.gradle.api.xdcl.PluginDefaults(
                pluginId = "com.acme.greeting",
                defaults = "defaults [app { port = 9090 }, \"fast\"]",
                prefabs = "prefabs [\"fast\": app { tags = [\"fast\"] }]",
                dependsOn = {"com.alpha", "com.zeta"}
            )
            @org.gradle.api.xdcl.BindReaction(com.acme.OnBind.class)
            public class ComAcmeGreetingCarrier implements org.gradle.api.Plugin<org.gradle.api.initialization.Settings> {
                @Override
                public void apply(org.gradle.api.initialization.Settings settings) {}
            }

            """.trimIndent(),
            out.javaFiles.getValue("xdcl/carriers/ComAcmeGreetingCarrier.java"),
        )
    }

    @Test
    fun failsWithTheLocationOfTheFirstError() {
        // Calls generate with one schema and nothing else, so the failure comes from that schema
        // alone.
        fun schemaError(source: String) =
            assertFailsWith<CodegenException> { Codegen.generate(listOf(NamedSchema("s.xdsl", source))) }.message
        // "record R {" is ten characters, so column 11 is where input ends.
        assertEquals("s.xdsl:1:11:expected a property name or '}', found end of input", schemaError("record R {"))
        assertEquals("s.xdsl:1:15:unresolved reference 'Pont'", schemaError("record R { p: Pont }"))
        // "package com." is twelve characters, so column 13 points at the segment class.
        assertEquals(
            "s.xdsl:1:13:package segment 'class' is not a valid Java package name; facades cannot be generated under it",
            schemaError("package com.class\nrecord R {}"),
        )

        fun configError(vararg configs: Pair<String, String>) =
            assertFailsWith<CodegenException> { generate(mapOf(*configs), setOf("com.alpha")) }.message
        // Column 24 is the 3 after "displayName = ".
        assertEquals("p.xdcl:1:24:expected a value of type String, found an integer", configError("p.xdcl" to "plugin { displayName = 3 }"))
        assertEquals(
            "b.xdcl:1:22:prefab 'x' belongs to plugin 'a', which this plugin does not declare in its plugins",
            configError("a.xdcl" to """plugin { prefabs = ["x": app { port = 1 }] }""", "b.xdcl" to """plugin { defaults = ["x"] }"""),
        )
        assertEquals(
            "a.xdcl:1:35:conflicting defaults for 'App.port': 'a' gives 1, 'b' gives 2; neither plugin depends on the other",
            configError(
                "a.xdcl" to "plugin { defaults = [app { port = 1 }] }",
                "b.xdcl" to "plugin { defaults = [app { port = 2 }] }",
                "c.xdcl" to """plugin { plugins = ["a", "b"] }""",
            ),
        )
        assertEquals(
            "p.xdcl:1:21:plugin id 'com.alpah' does not resolve on this plugin's dependency classpath or its sibling configs; did you mean 'com.alpha'?",
            configError("p.xdcl" to """plugin { plugins = ["com.alpah"] }"""),
        )
        assertEquals("p.xdcl:1:21:plugin 'p' cannot declare itself", configError("p.xdcl" to """plugin { plugins = ["p"] }"""))
        assertEquals(
            "p.xdcl:1:32:'com.class.Foo' is not a valid Java class reference: 'class' is not a legal Java identifier",
            configError("p.xdcl" to "plugin { implementationClass = com.class.Foo }"),
        )
        val collision = assertFailsWith<IllegalStateException> {
            // com.acme-x and com.acme.x share the alphanumeric runs com, acme and x, so both map
            // to ComAcmeXCarrier; the collision surfaces as IllegalStateException, not
            // CodegenException.
            generate(mapOf("com.acme-x.xdcl" to "plugin { }", "com.acme.x.xdcl" to "plugin { }"))
        }
        assertTrue(collision.message!!.startsWith("two plugins generate the same carrier class 'xdcl/carriers/ComAcmeXCarrier.java'"))
    }
}
