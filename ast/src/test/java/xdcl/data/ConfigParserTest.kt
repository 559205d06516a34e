/*
 * Parses config text with Parser.parse and checks both the value tree and the source offsets kept
 * on each value. The first test covers each value form in one plugin body. The second checks the
 * message and start offset of the single error reported for three broken inputs.
 */
package xdcl.data

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import xdcl.data.ast.BlockValue
import xdcl.data.ast.BoolValue
import xdcl.data.ast.FloatValue
import xdcl.data.ast.IntValue
import xdcl.data.ast.ListValue
import xdcl.data.ast.MapValue
import xdcl.data.ast.StringValue
import xdcl.data.ast.SymbolValue

class ConfigParserTest {
    @Test
    fun parsesAPluginConfigAndKeepsEachValuesSourceText() {
        // Each property line uses a different value form, and web is a nested block, so it lands
        // in blocks rather than properties.
        val src = """
            plugin {
              implementationClass = com.acme.GreetingPlugin
              displayName "Greeting"   // the '=' may be left out
              tags = ["a", "b",]
              ratio = -1.5
              on = true
              defaults = [greeting { count = 2 }, "loud"]
              prefabs = ["loud": greeting { volume = 11 }]
              empty = [:]
              web { port = 80 }
            }
        """.trimIndent()
        val file = assertIs<ParseResult.Valid>(Parser.parse("p.xdcl", src)).file
        val body = file.bodies.single()
        assertEquals("plugin", body.name.name)
        val values = body.properties.associate { it.name.name to it.value }
        assertEquals("com.acme.GreetingPlugin", assertIs<SymbolValue>(values["implementationClass"]).value)
        assertEquals("Greeting", assertIs<StringValue>(values["displayName"]).value)
        assertEquals(listOf("a", "b"), assertIs<ListValue>(values["tags"]).elements.map { (it as StringValue).value })
        // -1.5 stays one Float value because a minus directly before a digit starts a number.
        assertEquals(-1.5, assertIs<FloatValue>(values["ratio"]).value)
        assertEquals(true, assertIs<BoolValue>(values["on"]).value)
        val defaults = assertIs<ListValue>(values["defaults"]).elements
        val rule = assertIs<BlockValue>(defaults[0])
        assertEquals("greeting", rule.name?.name)
        assertEquals(2L, assertIs<IntValue>(rule.properties.single().value).value)
        val prefab = assertIs<MapValue>(values["prefabs"]).entries.single()
        assertEquals("loud", assertIs<StringValue>(prefab.key).value)
        assertEquals(0, assertIs<MapValue>(values["empty"]).entries.size)
        assertEquals("web", body.blocks.single().name.name)
        // A block value written without a name before its brace has a null name.
        assertNull(assertIs<BlockValue>(Parser.parse("p.xdcl", "a { r = { x = 1 } }").let {
            (it as ParseResult.Valid).file.bodies[0].properties[0].value
        }).name)

        // Slicing the source by each value's loc and endLoc gives back the exact written text,
        // including the trailing comma and inner spacing. It does not include the line comment
        // after "Greeting".
        val texts = body.properties.map { src.substring(it.value.loc, it.value.endLoc) }
        assertEquals(
            listOf(
                "com.acme.GreetingPlugin", "\"Greeting\"", "[\"a\", \"b\",]", "-1.5", "true",
                "[greeting { count = 2 }, \"loud\"]", "[\"loud\": greeting { volume = 11 }]", "[:]",
            ),
            texts,
        )
        assertEquals("greeting { count = 2 }", src.substring(rule.loc, rule.endLoc))
    }

    @Test
    fun reportsParseErrorsWithLocations() {
        fun error(src: String) = assertIs<ParseResult.Invalid>(Parser.parse("p.xdcl", src)).errors.single()
        // Offset 14 is the length of the input, which is where the end-of-input token sits.
        assertEquals(
            "expected '}' to close the block, found end of input" to 14,
            error("plugin { a = 1").let { it.message to it.loc },
        )
        assertEquals("expected a value, found '}'" to 13, error("plugin { a = }").let { it.message to it.loc })
        // The error starts at the opening quote, offset 13, because a newline ends the literal
        // before a closing quote appears.
        assertEquals("unterminated string literal" to 13, error("plugin { a = \"x\n}").let { it.message to it.loc })
    }
}
